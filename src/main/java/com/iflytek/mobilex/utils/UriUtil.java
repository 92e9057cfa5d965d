package com.iflytek.mobilex.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Local files and the URLs pages use for them ("cross URLs": file:// URLs)
 */
public class UriUtil {

    private static final String FILE_PREFIX = "file://";

    public static String toCrossURL(String path) {
        return FILE_PREFIX + path;
    }

    public static String toCrossURL(File file) {
        return toCrossURL(file.getAbsolutePath());
    }

    /**
     * The local path of a cross URL; a plain path stays as it is
     */
    public static String fromCrossURL(String url) {
        return url.startsWith(FILE_PREFIX) ? url.substring(FILE_PREFIX.length()) : url;
    }

    /**
     * A content URI other apps (the camera) can write to, through the FileProvider whose authority
     * is the package name
     */
    public static Uri getUriFromFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName(), file);
    }
}
