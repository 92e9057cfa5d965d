package com.iflytek.mobilex.utils;

/**
 * File helpers
 */
public class FileUtils {

    /**
     * The last segment of a path or URL, without query or fragment: "http://h/a/b.mp4?x=1" gives
     * "b.mp4"
     */
    public static String getFileName(String path) {
        String name = path.replaceAll("[?#].*$", "");
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
