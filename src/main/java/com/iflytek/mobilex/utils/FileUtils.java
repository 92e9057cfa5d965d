/*
 * Helpers over path strings for names, extensions, folders and deletion; most treat a null path as
 * nothing there.
 */
package com.iflytek.mobilex.utils;

import java.io.File;

/**
 * File helpers over paths.
 */
public class FileUtils {

    /**
     * The last segment of a path or URL, without query or fragment: "http://h/a/b.mp4?x=1" gives
     * "b.mp4"
     */
    public static String getFileName(String path) {
        // Strips everything from the first ? or # to the end before taking the last segment, so a
        // path ending in / gives an empty name.
        String name = path.replaceAll("[?#].*$", "");
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return true;
        }
        File file = new File(path);
        // listFiles is null for a plain file or a missing path, so the loop runs only for folders
        // and empties them first, because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteFile(children[i].getPath());
        }
        // A path that was already gone counts as success.
        return !file.exists() || file.delete();
    }

    /**
     * @return the text after the name's last dot, "" when it has none
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        // Only the last name is checked, so a dot in a folder name is ignored: /a.b/c gives an
        // empty string.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Creates the folders that hold filePath.
     *
     * @return true when they exist afterwards
     */
    public static boolean makeFolders(String filePath) {
        // getAbsoluteFile gives a bare name such as x.txt a parent: the working directory.
        File folder = new File(filePath).getAbsoluteFile().getParentFile();
        return folder != null && (folder.isDirectory() || folder.mkdirs());
    }

    /**
     * @return true when there is no file at the path or it holds no bytes
     */
    public static boolean isEmptyFile(String path) {
        // length is also 0 for a missing file.
        return path == null || new File(path).length() == 0;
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
}
