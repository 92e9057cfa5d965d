/*
 * Upload helpers: getChunkData reads one chunk of a file into memory at a byte offset, getChunks
 * counts chunks by ceiling division, and two formatters render a byte size and round a float to
 * two decimals.
 */
package com.iflytek.plugin.upload.utils;

import com.iflytek.logger.UnicLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 上传工具类
 */
public class UploadUtils {
    private static final String TAG = UploadUtils.class.getSimpleName();

    /**
     * 获得待上传文件从指定位置开始的分块流
     *
     * @param offset      读取的起始位置
     * @param file        待上传文件
     * @param chunkSize   上传分块大小
     * @return 待上传文件流，读到文件末尾或出错时为null
     */
    public static InputStream getChunkData(long offset, File file, int chunkSize) {
        // The whole chunk is buffered in memory, so chunkSize bytes are allocated on every call.
        byte[] buffer = new byte[chunkSize];
        int bytesRead;
        ByteArrayInputStream chunkIS = null;
        RandomAccessFile raf = null;
        try {
            // Each call opens its own read-only handle and closes it in finally, so calls share no
            // file position.
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            // An offset at or past the end makes read return -1 and the method return null.
            bytesRead = raf.read(buffer);
            if (bytesRead == -1) {
                return null;
            }
            if (bytesRead == chunkSize) {
                chunkIS = new ByteArrayInputStream(buffer);
            } else {
                // A short read is copied to an exact-size array so the stream's length matches the
                // bytes read, e.g. 500 bytes for the tail of a 2,500-byte file at offset 2,000
                // with chunkSize 1,000.
                byte[] temp = new byte[bytesRead];
                System.arraycopy(buffer, 0, temp, 0, bytesRead);
                chunkIS = new ByteArrayInputStream(temp);
            }
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage());
            return null;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException ignored) {
            }
        }
        return chunkIS;
    }

    /**
     * 获取chunks数量
     *
     * @param file      上传的文件
     * @param chunkSize 分片大小
     * @return chunks数量
     */
    public static int getChunks(File file, int chunkSize) {
        // Ceiling division: 2,000 bytes at 1,000 gives 2, 2,001 gives 3, an empty file 0; a
        // chunkSize of 0 throws ArithmeticException.
        if (file.length() % chunkSize == 0) {
            return (int) (file.length() / chunkSize);
        } else {
            return (int) (file.length() / chunkSize) + 1;
        }
    }

    /**
     * 获取网络文件大小描述
     *
     * @param fileSize 文件大小
     */
    public static String getNetFileSizeDescription(long fileSize) {
        StringBuffer bytes = new StringBuffer();
        // Thresholds are powers of 1024 and the default locale's symbols apply; 1,536 bytes prints
        // as 1.50KB and 1,572,864 as 1.50MB.
        DecimalFormat df = new DecimalFormat("###.00");
        if (fileSize >= 1024 * 1024 * 1024) {
            double size = (fileSize / (1024.0 * 1024.0 * 1024.0));
            bytes.append(df.format(size)).append("GB");
        } else if (fileSize >= 1024 * 1024) {
            double size = (fileSize / (1024.0 * 1024.0));
            bytes.append(df.format(size)).append("MB");
        } else if (fileSize >= 1024) {
            double size = (fileSize / (1024.0));
            bytes.append(df.format(size)).append("KB");
        } else if (fileSize < 1024) {
            // Zero and negative sizes both print as 0B; 500 prints as 500B.
            if (fileSize <= 0) {
                bytes.append("0B");
            } else {
                bytes.append((int) fileSize).append("B");
            }
        }
        return bytes.toString();
    }

    /**
     * 保留两位小数
     */
    public static float keepTwoDecimal(float f) {
        // Locale.US keeps the separator a dot so Float.parseFloat accepts it; 3.14159f becomes
        // 3.14f.
        DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return Float.parseFloat(decimalFormat.format(f));
    }
}
