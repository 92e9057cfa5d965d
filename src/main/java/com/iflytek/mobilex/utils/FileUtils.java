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
     * The extension after the last dot of the name, without the dot; "" when there is none
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    /**
     * The name without its directory and extension: "/a/b.tar.gz" gives "b.tar"
     */
    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
