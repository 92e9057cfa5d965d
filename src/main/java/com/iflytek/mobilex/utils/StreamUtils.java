/*
 * Closes any Closeable without throwing, for use in finally blocks.
 */
package com.iflytek.mobilex.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtils {

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // An IOException on close is swallowed so it can't hide the error that led here.
            closeable.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
