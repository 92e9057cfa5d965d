/*
 * Wraps the storage platform's v2 file endpoints behind a lazily created singleton: prepare
 * announces a file and its chunk count, uploadChunk sends one chunk, complete finishes with the
 * file's MD5 and name, and deleteFile, getChunks and getFile act on an existing file ID. The
 * contextId taken by uploadChunk and complete comes from prepare, per their docs. Every call
 * except getChunks builds a parameter map, signs the endpoint URL plus the sorted parameters with
 * the app secret through CyStorageUtils, then adds the result as token. The synchronous calls
 * parse a 2xx JSON body into a model object and return null otherwise; deleteFile reports through
 * a callback instead.
 */
package com.iflytek.plugin.upload.utils;

import com.iflytek.hydra.framework.http.RequestCallback;
import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.model.SmartBookChunkInfo;
import com.iflytek.plugin.upload.model.SmartBookChunkProInfo;
import com.iflytek.plugin.upload.model.SmartBookFileInfo;
import com.iflytek.plugin.upload.model.SmartBookPrepareInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * <p>
 * Description: 星云平台数据上传接口.
 * </p>
 */
public class CyStorageAPI {
    private static final String TAG = CyStorageAPI.class.getSimpleName();

    /**
     * Volatile so that a thread seeing a non-null reference in the unsynchronized first check also
     * sees a fully constructed instance.
     */
    private static volatile CyStorageAPI mInstance;

    private CyStorageAPI() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each creating one.
     */
    public static CyStorageAPI getInstance() {
        if (mInstance == null) {
            synchronized (CyStorageAPI.class) {
                if (mInstance == null) {
                    mInstance = new CyStorageAPI();
                }
            }
        }
        return mInstance;
    }


    /**
     * 文件上传准入接口
     *
     * @param file 要上传的文件
     * @return SmartBookPrepareInfo
     */
    public SmartBookPrepareInfo prepare(File file) throws IOException {
        Map<String, Object> map = new HashMap<>();
        // Chunk count is the file length divided by the configured chunk size, rounded up, e.g.
        // 2,500 bytes at 1,000 per chunk gives 3.
        map.put("chunks", UploadUtils.getChunks(file, UploadConfig.getChunkSize()));
        map.put("ext", FileUtils.getFileExtension(file.getPath()));
        map.put("appKey", UploadConfig.getAppKey());
        // Expiry is an absolute time in epoch milliseconds, ten minutes after now.
        map.put("expires", CyStorageUtils.getExpires(CyStorageUtils.DEFAULT_EXPIRES_DURATION));

        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        String url = String.format("%s/v2/files/prepare", origin);
        // Keys are joined in sorted order, here appKey, chunks, expires, ext, as key=value pairs
        // separated by &.
        String params = CyStorageUtils.getSortParametersValue(map);
        String baseStr = String.format("%s?%s", url, params);
        // The signed string is the full endpoint URL, a question mark and the sorted parameters,
        // run through HMAC-SHA1 with the app secret.
        String token = CyStorageUtils.create(baseStr, UploadConfig.getAppSecret());
        // Token goes into the map only after signing, so it is sent with the request but is not
        // part of the string it signs.
        map.put("token", token);
        Response response = RequestManager.getInstance().syncHttpPost(url, map);
        // A null response or any status outside 200-299 falls through to close the response and
        // return null; reading the body can throw IOException to the caller.
        if (null != response && response.isSuccessful()) {
            String resp = response.body().string();
            UnicLog.i(TAG, "resp=" + resp);
            return JsonUtil.fromJson(resp, SmartBookPrepareInfo.class);
        }
        Util.closeQuietly(response);
        return null;
    }

    /**
     * 文件分片上传接口
     *
     * @param contextId 准入接口中拿到的contextId
     * @param chunk     分片的索引
     * @param file      要上传的文件
     * @param body      为上传文件创建的RequestBody
     * @return SmartBookChunkInfo
     */
    public SmartBookChunkInfo uploadChunk(String contextId, int chunk, File file, RequestBody body) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", UploadConfig.getAppKey());
        map.put("expires", CyStorageUtils.getExpires(CyStorageUtils.DEFAULT_EXPIRES_DURATION));
        map.put("contextId", contextId);
        // Sorted, the signed keys are appKey, chunk, contextId, expires, so the chunk index is
        // part of the signed string.
        map.put("chunk", chunk);

        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        String url = String.format("%s/v2/files/chunk/upload", origin);
        String params = CyStorageUtils.getSortParametersValue(map);
        String baseStr = String.format("%s?%s", url, params);
        String token = CyStorageUtils.create(baseStr, UploadConfig.getAppSecret());
        map.put("token", token);

        // The signed map, the configured file key, the file's name and the chunk body go to
        // syncHttpUpLoad, and the request is sent by execute() before the response is checked.
        Response response = RequestManager.getInstance().syncHttpUpLoad(url, map, UploadConfig.getFileKey(),
                file.getName(), body).execute();

        if (null != response && response.isSuccessful()) {
            String resp = response.body().string();
            UnicLog.i(TAG, "resp=" + resp);
            return JsonUtil.fromJson(resp, SmartBookChunkInfo.class);
        }
        Util.closeQuietly(response);
        return null;
    }

    /**
     * 上传完成后调用该操作
     *
     * @param contextId 准入接口中拿到的contextId
     * @param file      要上传的文件
     * @return SmartBookFileInfo
     */
    public SmartBookFileInfo complete(String contextId, File file) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", UploadConfig.getAppKey());
        map.put("expires", CyStorageUtils.getExpires(CyStorageUtils.DEFAULT_EXPIRES_DURATION));
        map.put("contextId", contextId);
        // The whole file's MD5 and its name are signed along with contextId; sorted, the keys are
        // appKey, contextId, expires, filename, md5.
        map.put("md5", MD5Util.getFileMD5(file));
        map.put("filename", file.getName());

        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        String url = String.format("%s/v2/files/complete", origin);
        String params = CyStorageUtils.getSortParametersValue(map);
        String baseStr = String.format("%s?%s", url, params);
        String token = CyStorageUtils.create(baseStr, UploadConfig.getAppSecret());
        map.put("token", token);

        Response response = RequestManager.getInstance().syncHttpPost(url, map);

        if (null != response && response.isSuccessful()) {
            String resp = response.body().string();
            UnicLog.i(TAG, "resp=" + resp);
            return JsonUtil.fromJson(resp, SmartBookFileInfo.class);
        }
        Util.closeQuietly(response);
        return null;
    }

    /**
     * 删除文件
     *
     * @param fileId  文件全局唯一ID
     * @param handler 回调
     */
    public void deleteFile(String fileId, final RequestCallback handler) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", UploadConfig.getAppKey());
        map.put("expires", CyStorageUtils.getExpires(CyStorageUtils.DEFAULT_EXPIRES_DURATION));

        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        // The file ID sits in the URL path, so the signature covers it through baseStr.
        String url = String.format("%s/v2/files/%s/delete", origin, fileId);
        String params = CyStorageUtils.getSortParametersValue(map);
        String baseStr = String.format("%s?%s", url, params);
        String token = CyStorageUtils.create(baseStr, UploadConfig.getAppSecret());
        map.put("token", token);

        // Unlike the other calls this returns nothing: the outcome arrives through handler.
        RequestManager.getInstance().httpPost(url, map, handler);
    }

    /**
     * 获取指定文件的chunk列表
     *
     * @param fileId 文件全局唯一ID
     * @return SmartBookChunkProInfo
     */
    public SmartBookChunkProInfo getChunks(String fileId) throws IOException {
        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        // No appKey, expiry or token is built here; the GET goes out with no parameters.
        String url = String.format("%s/v2/files/%s/getchunks", origin, fileId);
        Response response = RequestManager.getInstance().syncHttpGet(url, null);

        if (null != response && response.isSuccessful()) {
            String resp = response.body().string();
            UnicLog.i(TAG, "resp=" + resp);
            return JsonUtil.fromJson(resp, SmartBookChunkProInfo.class);
        }
        Util.closeQuietly(response);
        return null;
    }

    /**
     * 通过文件ID获取文件信息
     *
     * @param fileId 文件全局唯一ID
     * @return SmartBookFileInfo
     */
    public SmartBookFileInfo getFile(String fileId) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", UploadConfig.getAppKey());
        map.put("expires", CyStorageUtils.getExpires(CyStorageUtils.DEFAULT_EXPIRES_DURATION));

        String origin = CyStorageUtils.getOrigin(UploadConfig.getUrl());
        String url = String.format("%s/v2/files/%s/get", origin, fileId);
        String params = CyStorageUtils.getSortParametersValue(map);
        String baseStr = String.format("%s?%s", url, params);
        String token = CyStorageUtils.create(baseStr, UploadConfig.getAppSecret());
        map.put("token", token);

        // The signed map, token included, is passed with the GET request.
        Response response = RequestManager.getInstance().syncHttpGet(url, map);
        if (null != response && response.isSuccessful()) {
            String resp = response.body().string();
            UnicLog.i(TAG, "resp=" + resp);
            return JsonUtil.fromJson(resp, SmartBookFileInfo.class);
        }
        Util.closeQuietly(response);
        return null;
    }

}
