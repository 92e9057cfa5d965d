/*
 * Small helpers: a test for null or empty strings, and a close that swallows only IOException, so
 * other exceptions from close still propagate.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    public static boolean isNotEmptyString(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Closes the stream if there is one, ignoring a failure
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
