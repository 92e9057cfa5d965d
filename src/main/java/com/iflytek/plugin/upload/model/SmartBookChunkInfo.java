package com.iflytek.plugin.upload.model;

/**
 * 分片信息: one chunk the server holds. The client only counts them, so no field is read.
 */
public class SmartBookChunkInfo {
}
