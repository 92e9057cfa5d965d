/*
 * Receives upload state reports, which UploadTask delivers on the main thread.
 */
package com.iflytek.plugin.upload.task;

import com.iflytek.plugin.upload.model.UploadEntity;

/**
 * @description:上传任务回调
 *
 */

public interface UploadTaskCallback {
    void callback(UploadEntity entity);

}
