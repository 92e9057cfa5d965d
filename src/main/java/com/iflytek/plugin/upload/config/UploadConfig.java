/*
 * Keeps the upload settings in static fields shared by the whole process, so a value set once is
 * seen by every later task until it is set again. The defaults are form field "file", 1048576-byte
 * (1024 × 1024) chunks, three channels, no size limit and breakpoint resume turned on. url starts
 * as null, and appKey and appSecret start empty until the plugin sets them.
 */
package com.iflytek.plugin.upload.config;

/**
 * 上传配置: the settings the page's actions and the upload screen set, read by the upload tasks.
 * The storage server's appKey and appSecret are the app's own: the manifest's UPLOAD_APP_KEY and
 * UPLOAD_APP_SECRET meta-data, set when the upload plugin starts.
 */
public class UploadConfig {

    // 文件表单字段名
    private static String fileKey = "file";
    // 上传地址
    private static String url;
    // 分块大小(byte)
    private static int chunkSize = 1048576;
    // 同时上传的最大通道数
    private static int maxChannel = 3;
    // 文件大小限制(byte), 0 不限制
    private static long maxFileSize = 0;
    // 是否断点续传
    private static boolean supportBreakPoint = true;
    /**
     * Stays empty until the upload plugin copies the manifest value in.
     */
    private static String appKey = "";
    private static String appSecret = "";

    public static String getFileKey() {
        return fileKey;
    }

    public static void setFileKey(String fileKey) {
        UploadConfig.fileKey = fileKey;
    }

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        UploadConfig.url = url;
    }

    public static int getChunkSize() {
        return chunkSize;
    }

    public static void setChunkSize(int chunkSize) {
        UploadConfig.chunkSize = chunkSize;
    }

    /**
     * UploadManager reads this each time it runs a task, to size its thread pool.
     */
    public static int getMaxChannel() {
        return maxChannel;
    }

    /**
     * A new value takes effect at UploadManager's next execute, which replaces the pool when its
     * size differs.
     */
    public static void setMaxChannel(int maxChannel) {
        UploadConfig.maxChannel = maxChannel;
    }

    public static long getMaxFileSize() {
        return maxFileSize;
    }

    public static void setMaxFileSize(long maxFileSize) {
        UploadConfig.maxFileSize = maxFileSize;
    }

    public static boolean isSupportBreakPoint() {
        return supportBreakPoint;
    }

    public static void setSupportBreakPoint(boolean supportBreakPoint) {
        UploadConfig.supportBreakPoint = supportBreakPoint;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        UploadConfig.appKey = appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static void setAppSecret(String appSecret) {
        UploadConfig.appSecret = appSecret;
    }
}
