/*
 * Identity and progress of one download: url and directory are fixed at construction, while name,
 * total length, bytes finished and status are updated as it runs. DbHelper stores it as one row
 * keyed by url.
 */
package com.iflytek.plugin.download.entity;

/**
 * 下载文件信息, kept in the download database by url
 */
public class FileInfo {

    private String url;
    private String downloadDir;
    private String fileName;
    private long length;
    /**
     * Bytes already written; with length it gives the progress, e.g. 512 of 2048 is 25%.
     */
    private long finished;
    // 0 等待, 1 下载中, 2 完成, 3 失败, 4 取消, 5 暂停
    private int status;
    /**
     * Not written to the database.
     */
    private boolean downLoading;

    public FileInfo(String url, String downloadDir) {
        this.url = url;
        this.downloadDir = downloadDir;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getFinished() {
        return finished;
    }

    public void setFinished(long finished) {
        this.finished = finished;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownLoading(boolean downLoading) {
        this.downLoading = downLoading;
    }
}
