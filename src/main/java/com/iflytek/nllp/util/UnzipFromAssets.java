/*
 * Streams a zip from the app's assets into a directory, creating folders as needed and either
 * overwriting or skipping files that already exist.
 */
package com.iflytek.nllp.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @类名称: UnzipFromAssets
 * @类描述: 解压assets中的压缩包
 */
public class UnzipFromAssets {

    /**
     * @param assetName       assets中的压缩包名
     * @param outputDirectory 解压目录
     * @param isReWrite       已存在的文件是否覆盖
     */
    public static void unZip(Context context, String assetName, String outputDirectory, boolean isReWrite) throws IOException {
        File outDir = new File(outputDirectory);
        outDir.mkdirs();
        // One 8 KB buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            // Each getNextEntry closes the previous entry, so the read loop below stops at the end
            // of the current one.
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (isReWrite || !file.exists()) {
                    // A zip may list files without their directory entries, so the parent folders
                    // are made here.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
        }
    }
}
