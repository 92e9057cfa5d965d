/*
 * Describes one upload task's state for the page: the file's MD5, name, size and type, its status
 * code, the bytes sent, the progress, and the download URL once the file is stored.
 */
package com.iflytek.plugin.upload.model;

/**
 * 上传任务状态, sent to the page as JSON. uploadStatus: 0 未开始, 1 上传中, 2 成功, 3 失败,
 * 4 已取消, 5 已暂停; progress is a fraction, 0 to 1.
 */
public class UploadEntity {

    private String md5;
    private String fileName;
    private long fileSize;
    private int fileType;
    private int uploadStatus;
    private long sendBytes;
    /**
     * A fraction, so half of the file is 0.5 and not 50.
     */
    private float progress;
    /**
     * It has no getter and is set only through setDownloadUrl, so it reaches the page only in the
     * JSON.
     */
    private String downloadUrl;
    // the upload screen's selection, not sent
    private transient boolean selected;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public long getSendBytes() {
        return sendBytes;
    }

    public void setSendBytes(long sendBytes) {
        this.sendBytes = sendBytes;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Used only by the upload screen. As a transient field it is never part of the JSON sent to
     * the page.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
