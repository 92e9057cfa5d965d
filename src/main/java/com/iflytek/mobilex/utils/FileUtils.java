package com.iflytek.mobilex.utils;

import java.io.File;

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

    /**
     * Deletes a file, or a folder with everything in it
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFile(children[i].getPath());
        }
        file.delete();
    }
}
