/* Stand-in for the WebP backport library: it hands on to the platform's own WebP encoder. */
package android.backport.webp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WebPFactory {
    public static byte[] nativeEncodeBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out)) {
            return null;
        }
        return out.toByteArray();
    }
}
