/*
 * Wraps the list of chunks the server already holds for an upload, read only for its count.
 */
package com.iflytek.plugin.upload.model;

import java.util.List;

/**
 * 分片列表: the chunks the server holds of an upload
 */
public class SmartBookChunkProInfo {

    private List<SmartBookChunkInfo> chunkInfoList;

    public List<SmartBookChunkInfo> getChunkInfoList() {
        return chunkInfoList;
    }
}
