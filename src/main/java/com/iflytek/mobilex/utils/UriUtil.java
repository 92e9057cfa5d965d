package com.iflytek.mobilex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Paths from the page and from content URIs
 */
public class UriUtil {

    private static final String FILE_SCHEME = "file://";

    /**
     * A page's "file://" URL as a local path; other values, null included, stay as they are
     */
    public static String toNativeString(String url) {
        if (url != null && url.startsWith(FILE_SCHEME)) {
            return Uri.parse(url).getPath();
        }
        return url;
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
            return cursor.moveToFirst() && column != -1 ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
