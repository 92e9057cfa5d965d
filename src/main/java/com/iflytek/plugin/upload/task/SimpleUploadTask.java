/*
 * Uploads a whole file in one multipart request, with no resume support. run() opens the file,
 * builds the request with a progress listener and enqueues it, then returns at once. The request
 * finishes on OkHttp's thread, and success or failure arrives in the Callback. The stored Call
 * lets cancel() abort the request.
 */
package com.iflytek.plugin.upload.task;

import com.iflytek.hydra.framework.http.ProgressRequestBody;
import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.logger.UnicLog;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.utils.UploadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * @description:简单上传任务
 *
 */

public class SimpleUploadTask extends UploadTask {

    private static final String TAG = "SimpleUploadTask";
    /**
     * The enqueued request; it is null until run() builds it, so cancel() before that does
     * nothing.
     */
    private Call mUploadCall;
    /**
     * Time of the last progress report that was let through, used to throttle reports to about one
     * per second.
     */
    private long mLastSendTime;

    public SimpleUploadTask() {
    }

    public SimpleUploadTask(File file, Map<String, Object> params, UploadTaskCallback callback) {
        super(file, params, callback);
    }

    @Override
    public void run() {
        uploadStatus = 1;
        callback(uploadStatus, sendBytes, progress, downloadUrl);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            mUploadCall = RequestManager.getInstance().syncHttpUpLoad(UploadConfig.getUrl(), params, UploadConfig.getFileKey(), file.getName(),
                    new ProgressRequestBody(inputStream, RequestManager.MEDIA_TYPE_MULTIPART, 0, new ProgressRequestBody.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            if (sendBytes > 0 && sendBytes > num || uploadStatus != 1) {
                                needCallback = false;
                            } else {
                                long currentTime = System.currentTimeMillis();
                                // Within 1000 ms of the last allowed report needCallback goes
                                // false, so callback() posts nothing; e.g. reports at 0, 400 and
                                // 1100 ms let through the first and third.
                                if (currentTime - mLastSendTime < 1000 && uploadStatus == 1) {
                                    needCallback = false;
                                } else {
                                    needCallback = true;
                                    mLastSendTime = currentTime;
                                }
                                // sendBytes and progress still advance for throttled reports, so
                                // the next allowed report carries the latest values.
                                sendBytes = num;
                                progress = UploadUtils.keepTwoDecimal(sendBytes * 1.0f / file.length());
                                // The status passed on is the one last written into the entity,
                                // not the field.
                                int currentStatus = entity.getUploadStatus();
                                callback(currentStatus, sendBytes, progress, downloadUrl);
                            }
                            UnicLog.i(TAG, "progress=" + progress + ",num=" + num + ",sendBytes=" + sendBytes + ",fileSize=" + file.length());
                        }
                    }));
            mUploadCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UnicLog.e(TAG, "errorMsg=" + e.getMessage());
                    uploadStatus = 3;
                    callback(uploadStatus, sendBytes, progress, downloadUrl);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status code is checked, so the response text is
                    // logged in both cases.
                    String resp = response.body().string();
                    UnicLog.i(TAG, "resp=" + resp);
                    if (response.isSuccessful()) {
                        uploadStatus = 2;
                        // needCallback is forced on so the final result is posted even if
                        // throttling or pause had turned it off.
                        needCallback = true;
                        callback(uploadStatus, sendBytes, progress, downloadUrl);
                    } else {
                        uploadStatus = 3;
                        needCallback = true;
                        callback(uploadStatus, sendBytes, progress, downloadUrl);
                    }
                }
            });
        } catch (IOException e) {
            UnicLog.e(TAG, "errorMsg=" + e.getMessage());
            uploadStatus = 3;
            needCallback = true;
            callback(uploadStatus, sendBytes, progress, downloadUrl);
        } finally {
            // After a successful enqueue the status is still 1 and the request body is still
            // reading the stream, so the stream is only closed here when setup failed or the
            // status changed.
            if (inputStream != null && !isUploading()) {
                Util.closeQuietly(inputStream);
            }
        }
    }

    @Override
    public void cancel(boolean isDelete) {
        if (mUploadCall != null && !mUploadCall.isCanceled()) {
            // Status 4 is set before cancelling so that progress reports arriving afterwards are
            // dropped; OkHttp then runs onFailure for the cancelled call.
            uploadStatus = 4;
            mUploadCall.cancel();
        }
    }
}
