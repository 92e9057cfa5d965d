package com.iflytek.mobilex.utils;

import android.content.Context;
import android.net.Uri;

/**
 * Image file helpers
 */
public class BitmapUtils {

    /**
     * The local path of an image's file or content URI, or null when none is known
     */
    public static String getRealFilePath(Context context, Uri uri) {
        return UriUtil.getImageAbsolutePath(context, uri);
    }
}
