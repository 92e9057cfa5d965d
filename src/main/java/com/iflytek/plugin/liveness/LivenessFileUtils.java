/*
 * Clears and lists the directory of liveness images: one method removes the directory's direct
 * entries and keeps the directory itself, and the other returns the sorted names of its .jpg
 * files.
 */
package com.iflytek.plugin.liveness;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 活体图像目录的文件操作
 */
class LivenessFileUtils {

    /**
     * 删除目录下的文件，目录保留
     */
    static void deleteFiles(String dir) {
        // listFiles gives null when the path is missing or not a directory, and the loop condition
        // turns that case into doing nothing.
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * 目录下图像文件（.jpg）的名称，按名称排序；目录不可读时为 null
     */
    static List<String> getImageListName(String dir) {
        String[] names = new File(dir).list();
        if (names == null) {
            return null;
        }
        // The sort is by plain string order, so "10.jpg" comes before "2.jpg".
        Arrays.sort(names);
        List<String> images = new ArrayList<>();
        for (String name : names) {
            // The match is case-sensitive, so "A.JPG" is left out.
            if (name.endsWith(".jpg")) {
                images.add(name);
            }
        }
        return images;
    }
}
