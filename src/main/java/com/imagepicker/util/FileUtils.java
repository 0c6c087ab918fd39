/*
 * Builds file locations for captured images under the app's external cache, and copies files.
 * createImageFile asks getImageSelectorDir for the image folder and appends a timestamped name.
 * getImageSelectorDir starts from the root returned by getExternalCacheDirectory. copyFile does
 * not depend on the other methods.
 */
package com.imagepicker.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * {@link File} helper.
 */
public class FileUtils {

    /**
     * 获取图片目录   如果外部缓存路径不为空，存放在该路径下 路径如下：根目录/..../image/image_selector
     * 否则使用路径：/Android/data/包名/cache/image
     */
    public static File getImageSelectorDir(Context context) {
        //获得私有的cache存储空间的路径
        File file = getExternalCacheDirectory(context);
        if (file != null) {
            String imgSelectDirStr = file.getPath() + "/image/image_selector";
            file = new File(imgSelectDirStr);
            // A plain file at the folder's path would make mkdirs fail, so it is removed first.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            if (!file.exists()) {
                file.mkdirs();
            }
        } else {
            String imgSelectDirStr = "/Android/data/" + context.getPackageName() + "/cache/image";
            file = new File(imgSelectDirStr);
        }
        return file;
    }

    public static File createImageFile(Context context, String extension) {
        // The name is "img_" plus the current time in milliseconds, giving img_<millis>.jpg for
        // extension ".jpg"; two calls in the same millisecond get the same name.
        return createNamedImageFile(context, "img_" + System.currentTimeMillis(), extension);
    }

    private static File createNamedImageFile(Context context, String fileName, String extension) {
        File dir = getImageSelectorDir(context);

        StringBuilder builder = new StringBuilder();
        builder.append(dir.getPath())
                .append(File.separator)
                .append(fileName)
                .append(extension);

        // Only a File object is returned; nothing is created on disk here.
        return new File(builder.toString());
    }

    public static boolean copyFile(File from, File to) {
        boolean copyRes = false;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(from));
            // Passing false means an existing target is truncated and overwritten, not appended
            // to.
            bos = new BufferedOutputStream(new FileOutputStream(to, false));

            // Copies in 1024-byte chunks; read returns -1 at end of stream, and count can be
            // smaller than the buffer on the last chunk.
            byte[] bytes = new byte[1024];
            int count;
            while ((count = bis.read(bytes)) != -1) {
                bos.write(bytes, 0, count);
            }
            copyRes = true;
        } catch (IOException e) {
            // Any open, read or write failure gives false, and a partly written target is left in
            // place.
            copyRes = false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                // A failure while closing also gives false, even after the loop finished, since
                // buffered output is flushed on close.
                copyRes = false;
            }
        }
        return copyRes;
    }


    /**
     * Get the cache directory in the external application directory.
     * If no such directory is available, returns Android/data/packageName/cache on external storage.
     */
    public static File getExternalCacheDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir() ;
        // getExternalCacheDir returns null when external storage is unavailable, so the path is
        // then built by hand under the external storage root.
        if (cacheDir == null) {
            String cacheDirStr = "/Android/data/" + context.getPackageName() + "/cache";
            cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + cacheDirStr);
        }
        return cacheDir ;
    }

}
