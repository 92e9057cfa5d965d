/*
 * Answers a page's download message with an error id, data and the download status.
 */
package com.iflytek.plugin.download.listener;

import com.iflytek.hydra.framework.bridge.JsMessage;

/**
 * 下载结果回调: a reply to the page's message, 10000 with data or an error code
 */
public interface DownloadCallback {
    void callback(JsMessage jsMessage, int errorId, String data, int status);
}
