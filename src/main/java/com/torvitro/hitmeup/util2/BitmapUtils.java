/*
 * Image helpers: a centered circular crop scaled so its edge is about 400 pixels, two
 * aspect-preserving resizes, and a check for a readable barcode through ZXing. The methods are
 * static, share no state, and each returns either a new bitmap or the source.
 */
package com.torvitro.hitmeup.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BitmapUtils {

    public static Bitmap circleCrop(Bitmap bitmap) {
        int PIC_WIDTH = bitmap.getWidth();
        int PIC_HEIGHT = bitmap.getHeight();

        // Scaling by the larger ratio brings the shorter edge to 400. For 800x600 the scale is
        // max(0.5, 0.667) = 0.667, so the 600x600 square cropped at x=100, y=0 comes out near
        // 400x400.
        float scale = Math.max(400.0F / PIC_WIDTH, 400.0F / PIC_HEIGHT);
        int squareSize = Math.min(PIC_WIDTH, PIC_HEIGHT);
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        Bitmap originalSquare = Bitmap.createBitmap(bitmap, (PIC_WIDTH - squareSize) / 2, (PIC_HEIGHT - squareSize) / 2,
                squareSize, squareSize, m, true);

        // The ARGB_8888 output starts fully transparent, so everything outside the drawn circle
        // stays see-through.
        Bitmap output = Bitmap.createBitmap(originalSquare.getWidth(),
                originalSquare.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader;
        shader = new BitmapShader(originalSquare, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        // Center and radius of the circle: half of the shorter edge
        float circleCenterOffset;
        if ((originalSquare.getWidth() - originalSquare.getHeight()) > 0)
            circleCenterOffset = originalSquare.getHeight() / 2;
        else
            circleCenterOffset = originalSquare.getWidth() / 2;

        Canvas c = new Canvas(output);
        c.drawCircle(circleCenterOffset, circleCenterOffset, circleCenterOffset, paint);

        return output;
    }

    public static Bitmap fitToBox(Bitmap bitmap, int boxWidth, int boxHeight) {
        int PIC_WIDTH = bitmap.getWidth();
        int PIC_HEIGHT = bitmap.getHeight();

        // The smaller ratio makes both edges fit: a 1000x500 image in a 400x400 box gets min(0.4,
        // 0.8) = 0.4 and becomes 400x200. Only scales below 1 are applied, so images already
        // inside the box keep their size.
        float scale = Math.min((float) boxWidth / (float) PIC_WIDTH,(float) boxHeight / (float) PIC_HEIGHT);
        Matrix m = new Matrix();
        if (scale < 1)
            m.postScale(scale, scale);

        return Bitmap.createBitmap(bitmap, 0, 0, PIC_WIDTH, PIC_HEIGHT, m, true);
    }

    public static Bitmap scaleKeepAspect(Bitmap src, int dstWidth, int dstHeight) {
        Bitmap scaledBitmap = src;

        // With a zero or negative target edge, the source bitmap itself is returned.
        if(dstHeight > 0 && dstWidth > 0) {
            float srcAspect = (float)src.getWidth() / (float)src.getHeight();
            float dstAspect = (float)dstWidth / (float)dstHeight;

            // A wide box keeps dstHeight and derives the width from the source aspect; otherwise
            // dstWidth is kept. A 400x300 source and a 200x100 box give 133x100, and the derived
            // edge is not clamped to the box.
            if(dstAspect > 1) {
                dstWidth = (int)(srcAspect * dstHeight);
            } else {
                dstHeight = (int)(dstWidth / srcAspect);
            }

            scaledBitmap = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
        }

        return scaledBitmap;
    }

    public static boolean hasQrCode(Bitmap bitmap) {
        Result result = null;
        int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];

        bitmap.getPixels(intArray, 0, bitmap.getWidth(),
                0, 0, bitmap.getWidth(), bitmap.getHeight());

        try {
            LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(),
                    bitmap.getHeight(), intArray);

            if (source != null) {
                BinaryBitmap qrBitmap = new BinaryBitmap(new HybridBinarizer(source));
                MultiFormatReader productAPI = new MultiFormatReader();
                // MultiFormatReader without hints tries every format it supports, so any decodable
                // barcode gives true, while a ReaderException gives false.
                result = productAPI.decode(qrBitmap);
            }

        } catch (ReaderException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return result != null;
    }
}
