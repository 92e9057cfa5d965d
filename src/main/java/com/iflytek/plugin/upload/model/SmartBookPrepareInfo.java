/*
 * Carries the context id the server returns when it admits an upload.
 */
package com.iflytek.plugin.upload.model;

/**
 * 准入接口返回: the server's id of the upload
 */
public class SmartBookPrepareInfo {

    private String contextId;

    public String getContextId() {
        return contextId;
    }
}
