/*
 * Receives each progress or state change of one download task.
 */
package com.iflytek.plugin.download.listener;

import com.iflytek.plugin.download.entity.DownloadResponse;

/**
 * 下载任务回调, on the main thread
 */
public interface DownloadTaskCallback {
    void callback(DownloadResponse response);
}
