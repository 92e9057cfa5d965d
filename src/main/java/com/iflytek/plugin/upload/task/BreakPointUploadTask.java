/*
 * Uploads a file in fixed-size chunks so that it can resume after a pause or a restart. run()
 * finds an upload context for the file's MD5, first in UploadPreference and otherwise through a
 * prepare request. It then asks the server how far that context got, sends the remaining chunks
 * one at a time, and asks the server to complete the file. Status, sent bytes, progress and URL
 * live in the inherited fields and are reported through callback(). cancel() and pause() change
 * uploadStatus from another thread to stop the loop.
 */
package com.iflytek.plugin.upload.task;

import com.iflytek.hydra.framework.http.ProgressRequestBody;
import com.iflytek.hydra.framework.http.RequestCallback;
import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.model.SmartBookChunkProInfo;
import com.iflytek.plugin.upload.model.SmartBookFileInfo;
import com.iflytek.plugin.upload.model.SmartBookPrepareInfo;
import com.iflytek.plugin.upload.storgage.UploadPreference;
import com.iflytek.plugin.upload.utils.CyStorageAPI;
import com.iflytek.plugin.upload.utils.UploadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;

/**
 * @description:续传任务
 *
 */

public class BreakPointUploadTask extends UploadTask {

    private static final String TAG = "BreakPointUploadTask";
    /**
     * Server-side upload context, set by run() and read by cancel() to delete the partial upload;
     * it stays null until a context is found.
     */
    private String contextId;
    /**
     * Index of the next chunk to send. It is kept across runs of the task and set from the server
     * state before the loop, except when the server says the file is already complete.
     */
    private int chunkNo;

    public BreakPointUploadTask() {
    }

    public BreakPointUploadTask(File file, Map<String, Object> params, UploadTaskCallback callback) {
        super(file, params, callback);
    }

    @Override
    public void run() {
        // A task that already sent bytes reports uploading (1) at once, while a fresh one reports
        // not started (0) until the first chunk.
        uploadStatus = sendBytes > 0 ? 1 : 0;
        callback(uploadStatus, sendBytes, progress, downloadUrl);
        int chunkSize = UploadConfig.getChunkSize();
        int chunks = UploadUtils.getChunks(file, chunkSize);
        String uploadUrl = UploadConfig.getUrl();
        UnicLog.i(TAG, "chunkSize:" + chunkSize + ",chunks:" + chunks + ",url:" + uploadUrl);
        try {
            String md5 = MD5Util.getFileMD5(file);
            // The context is keyed by the MD5 of the file content, so the same content resumes the
            // same context even from a new task object.
            contextId = UploadPreference.getInstance().getContextId(md5);
            if (contextId == null) {
                contextId = getContextIdByHttp(md5, file);
            }
            if (contextId == null) {
                uploadStatus = 3;
                callback(uploadStatus, sendBytes, progress, downloadUrl);
                return;
            }
            SmartBookFileInfo info = CyStorageAPI.getInstance().getFile(contextId);
            // For server status 4 the stored context is dropped and a new one prepared, starting
            // from chunk 0, which also clears any count left from an earlier run. For status 2,
            // success is reported with the server's URL and length and nothing is sent.
            if (info != null && info.getStatus() == 4) {
                chunkNo = 0;
                contextId = getContextIdByHttp(md5, file);
                if (contextId == null) {
                    uploadStatus = 3;
                    callback(uploadStatus, sendBytes, progress, downloadUrl);
                    return;
                }
            } else if (info != null && info.getStatus() == 2) {
                uploadStatus = 2;
                downloadUrl = info.getUrl();
                sendBytes = info.getLength();
                progress = UploadUtils.keepTwoDecimal(sendBytes * 1.0f / file.length());
                callback(uploadStatus, sendBytes, progress, downloadUrl);
                return;
            } else {
                // Otherwise resume after the chunks the server already holds.
                chunkNo = getChunkNoByHttp(contextId);
            }

            // Pause (5), cancel (4) and failure (3) can be set from another thread. They are
            // checked only between chunks, so a chunk in flight still finishes.
            while (chunkNo < chunks && uploadStatus != 5 && uploadStatus != 4 && uploadStatus != 3) {
                uploadStatus = 1;
                // Byte offset of this chunk, computed in long so large files do not overflow int;
                // e.g. chunk 3 with 1,048,576-byte chunks starts at 3,145,728.
                long transfered = (long) chunkNo * chunkSize;
                UnicLog.i(TAG, "transfered:" + transfered);
                InputStream inputStream = UploadUtils.getChunkData(transfered,file, chunkSize);
                ProgressRequestBody requestBody = new ProgressRequestBody(inputStream, RequestManager.MEDIA_TYPE_MULTIPART, transfered, new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // A report below the bytes already recorded, or one arriving after the
                        // status left 1, is dropped and turns needCallback off, which also
                        // silences later callback() calls until the flag is set again.
                        if (sendBytes > 0 && sendBytes > num || uploadStatus != 1) {
                            needCallback = false;
                        } else {
                            needCallback = true;
                            sendBytes = num;
                            progress = UploadUtils.keepTwoDecimal(sendBytes * 1.0f / file.length());
                            callback(uploadStatus, sendBytes, progress, downloadUrl);
                        }
                        UnicLog.i(TAG, "progress=" + progress + ",num=" + num + ",sendBytes=" + sendBytes + ",fileSize=" + file.length());
                    }
                });
                // A null result from uploadChunk counts as failure and ends the run with status 3
                // without advancing chunkNo.
                if (CyStorageAPI.getInstance().uploadChunk(contextId, chunkNo, file, requestBody) == null) {
                    uploadStatus = 3;
                    callback(uploadStatus, sendBytes, progress, downloadUrl);
                    return;
                }
                chunkNo++;
            }
            // Completion is only requested when every chunk was sent. A loop stopped by pause or
            // cancel leaves chunkNo short and reports nothing more here.
            if (chunkNo == chunks) {
                SmartBookFileInfo fileInfo = CyStorageAPI.getInstance().complete(contextId, file);
                if (fileInfo != null) {
                    uploadStatus = 2;
                    downloadUrl = fileInfo.getUrl();
                    sendBytes = fileInfo.getLength();
                    progress = UploadUtils.keepTwoDecimal(sendBytes * 1.0f / file.length());
                    callback(uploadStatus, sendBytes, progress, downloadUrl);
                } else {
                    uploadStatus = 3;
                    callback(uploadStatus, sendBytes, progress, downloadUrl);
                }
            }
        } catch (InterruptedIOException e) {
            uploadStatus = 3;
            callback(uploadStatus, sendBytes, progress, downloadUrl);
            UnicLog.i(TAG, e.getMessage());
        } catch (Exception e) {
            uploadStatus = 3;
            callback(uploadStatus, sendBytes, progress, downloadUrl);
            UnicLog.e(TAG, e.getMessage());
        }
    }

    /**
     * The resume point is the number of chunk entries the server lists for the context, so 3
     * entries are taken as chunks 0 to 2 and sending restarts at chunk 3. No response or no list
     * means starting from 0.
     */
    private int getChunkNoByHttp(String contextId) throws IOException {
        SmartBookChunkProInfo info = CyStorageAPI.getInstance().getChunks(contextId);
        if (info != null && info.getChunkInfoList() != null) {
            return info.getChunkInfoList().size();
        }
        return 0;
    }

    /**
     * Sends a prepare request for the file and stores the returned context under its MD5 so a
     * later run can resume it. Returns null, storing nothing, when prepare gives no result.
     */
    private String getContextIdByHttp(String md5, File file) throws IOException {
        String contextId = null;
        SmartBookPrepareInfo prepareInfo = CyStorageAPI.getInstance().prepare(file);
        if (prepareInfo != null) {
            contextId = prepareInfo.getContextId();
            UploadPreference.getInstance().setContextId(md5, contextId);
        }
        return contextId;
    }

    @Override
    public void cancel(boolean isDelete) {
        // Status 5 stops the chunk loop after the current chunk. The final 4 or 3 arrives later
        // from the delete request and posts no callback; a task that has not prepared yet has
        // nothing on the server to delete.
        if (isDelete || uploadStatus != 2) {
            uploadStatus = 5;
            if (contextId == null) {
                return;
            }
            // The delete runs asynchronously, and only its outcome changes uploadStatus.
            CyStorageAPI.getInstance().deleteFile(contextId, new RequestCallback() {
                @Override
                public void onSuccess(String resp) {
                    uploadStatus = 4;
                }

                @Override
                public void onFail(String errorMsg) {
                    uploadStatus = 3;
                    UnicLog.e(TAG, errorMsg);
                }
            });
        }
    }
}
