/*
 * Mutable progress snapshot of one download, handed to DownloadTaskCallback listeners; the list
 * screen reads its file name, process and status.
 */
package com.iflytek.plugin.download.entity;

/**
 * 下载状态, sent to the page as JSON. status: 0 等待, 1 下载中, 2 完成, 3 失败, 4 取消, 5 暂停;
 * process in percent, speed in KB/s.
 */
public class DownloadResponse {

    public boolean finished;
    private String url;
    private String path;
    private String fileName;
    private int size;
    private float hasDownSize;
    /**
     * Percent from 0 to 100, truncated to an int for the progress bar.
     */
    private float process;
    private float speed;
    /**
     * Also used as an index into the download_states labels, so it must stay within 0..5.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setHasDownSize(float hasDownSize) {
        this.hasDownSize = hasDownSize;
    }

    public float getProcess() {
        return process;
    }

    public void setProcess(float process) {
        this.process = process;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
