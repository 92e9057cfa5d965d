/*
 * Base for upload tasks that run on a worker thread and report to the main thread. Subclasses
 * update the shared status fields and call callback(). callback() copies the fields into one
 * UploadEntity and posts it through a main-looper Handler, but only while needCallback is true.
 * pause() and the subclass listeners toggle that flag to silence reports.
 */
package com.iflytek.plugin.upload.task;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.plugin.upload.model.UploadEntity;
import com.iflytek.plugin.upload.utils.FileType;

import java.io.File;
import java.util.Map;

/**
 * @description:上传任务
 *
 */

public abstract class UploadTask implements Runnable {

    /**
     * A single entity reused for every report, built once from the file in the constructor.
     */
    protected UploadEntity entity;
    protected File file;
    protected Map<String, Object> params;
    // 上传状态：0 未开始，1 上传中，2 成功，3 失败，4 已取消，5 已暂停
    protected int uploadStatus;
    protected long sendBytes;
    protected float progress;
    protected String downloadUrl;
    /**
     * Gate for callback(); while it is false, state changes are neither copied to the entity nor
     * posted.
     */
    protected boolean needCallback = true;
    protected UploadTaskCallback callback;
    protected Handler mHandler;

    protected UploadTask() {
    }

    protected UploadTask(File file, Map<String, Object> params, UploadTaskCallback callback) {
        this.file = file;
        this.params = params;
        this.callback = callback;
        // The Handler and entity exist only after this constructor; the no-argument constructor
        // leaves them null.
        mHandler = new Handler(Looper.getMainLooper());
        entity = buildEntity(file);
        // Initial report with status 0 and zero progress.
        callback(uploadStatus, sendBytes, progress, downloadUrl);
    }

    @Override
    public void run() {

    }

    public abstract void cancel(boolean isDelete);

    public boolean isUploading() {
        return uploadStatus == 1;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public void setNeedCallback(boolean needCallback) {
        this.needCallback = needCallback;
    }

    /**
     * Forces this one pause report through, then turns reporting off so that progress still
     * arriving is not posted.
     */
    public void pause() {
        needCallback = true;
        uploadStatus = 5;
        callback(uploadStatus, sendBytes, progress, downloadUrl);
        needCallback = false;
    }

    protected void callback(int uploadStatus, long sendBytes, float progress, String downloadUrl) {
        if (needCallback) {
            entity.setUploadStatus(uploadStatus);
            entity.setSendBytes(sendBytes);
            entity.setProgress(progress);
            entity.setDownloadUrl(downloadUrl);
            // The posted runnable reads the shared entity when it runs, so it sees whatever values
            // were set by then.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.callback(entity);
                }
            });
        }
    }

    private UploadEntity buildEntity(File file) {
        UploadEntity entity = new UploadEntity();
        entity.setMd5(MD5Util.getFileMD5(file));
        entity.setFileName(file.getName());
        entity.setFileSize(file.length());
        entity.setFileType(FileType.getFileType(file));
        return entity;
    }
}
