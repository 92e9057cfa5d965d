package com.iflytek.mobilex.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers
 */
public class StreamUtils {

    /**
     * Closes the stream if there is one, ignoring a failure
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
