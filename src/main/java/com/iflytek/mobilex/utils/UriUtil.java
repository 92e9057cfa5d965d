package com.iflytek.mobilex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Local files and the URLs pages use for them ("cross URLs": file:// URLs), and paths from
 * content URIs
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
        return toNativeString(url);
    }

    /**
     * A page's "file://" URL as a local path; other values, null included, stay as they are
     */
    public static String toNativeString(String url) {
        if (url != null && url.startsWith(FILE_PREFIX)) {
            return Uri.parse(url).getPath();
        }
        return url;
    }

    /**
     * A content URI other apps (the camera) can write to, through the FileProvider whose authority
     * is the package name
     */
    public static Uri getUriFromFile(Context context, File file) {
        // The file must lie under a path the provider is set up to share, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName(), file);
    }

    /**
     * The local path of a file or media content URI, or null when the provider tells none
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // Null when the cursor has no row or the provider has no DATA column.
            return cursor.moveToFirst() && column != -1 ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
