/*
 * Carries the server's view of one stored file: its status code, its URL and its stored length.
 */
package com.iflytek.plugin.upload.model;

/**
 * 文件信息: status 2 when the upload is complete, 4 when the server dropped it; url and length of
 * the stored file
 */
public class SmartBookFileInfo {

    private int status;
    private String url;
    private long length;

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public long getLength() {
        return length;
    }
}
