/*
 * Saves a bitmap to a file, and finds the file behind an image URI by deferring to UriUtil.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap and image file helpers
 */
public class BitmapUtils {

    /**
     * Writes the bitmap to path, creating its folder
     *
     * @return false when the file can't be written
     */
    public static boolean saveTo(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The stream closes when the try ends, whether or not the write worked.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false when the format can't encode the bitmap; quality runs from 0
            // to 100, and PNG ignores it.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The local path of an image's file or content URI, or null when none is known
     */
    public static String getRealFilePath(Context context, Uri uri) {
        return UriUtil.getImageAbsolutePath(context, uri);
    }
}
