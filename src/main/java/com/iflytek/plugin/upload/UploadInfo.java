/*
 * Pairs a file path with its check state for the page.
 */
package com.iflytek.plugin.upload;

/**
 * 文件校验结果: state 0 文件不存在, 1 可上传, 2 超过大小限制. Two results of one path are equal.
 */
public class UploadInfo {

    private String filePath;
    private int state;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both pass the path through String.valueOf, so two results with
        // null paths are equal (both become "null"), and a set keeps one result for each path
        // whatever its state.
        return o instanceof UploadInfo && String.valueOf(filePath).equals(String.valueOf(((UploadInfo) o).filePath));
    }

    @Override
    public int hashCode() {
        return String.valueOf(filePath).hashCode();
    }

    @Override
    public String toString() {
        return "UploadInfo{filePath=" + filePath + ", state=" + state + "}";
    }
}
