/*
 * Exposes native file and logging helpers to the web page through the Hydra bridge. It forwards
 * script log lines to the app log, reports storage-permission status, returns fixed paths and a
 * URL, tests whether a path names an existing file, looks up a temp audio file, and wipes cached
 * directories. Each public method takes one JsMessage and reads any inputs from its parameters
 * JSON. It answers with sendResult, or with sendError code 20004 when a JSON read or write throws.
 * clearCache relies on the private recursive deleteFile helper.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.Const.Constant;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStoragePlugin extends HydraPlugin {
    private JsMessage requestPermission = null;

    public FileStoragePlugin(HydraEngine engine) {
        super(engine);
    }

    /*
    * 存储JS的log到当前app日志中
    * */
    public void loggerPrint(final JsMessage jsMessage) {
        try {
            JSONObject value = jsMessage.parameters;
            // getString throws JSONException when "level" or "msg" is absent, which sends the
            // caller down the 20004 error path instead of logging.
            String level = value.getString("level");
            String msg = value.getString("msg");
            // Matching is exact and case-sensitive, so a level such as "DEBUG" or "trace" falls to
            // the default branch and is logged at debug.
            switch (level) {
                case "debug":
                    UnicLog.d("JavaScript", msg);
                    break;
                case "info":
                    UnicLog.i("JavaScript", msg);
                    break;
                case "warn":
                    UnicLog.w("JavaScript", msg);
                    break;
                case "error":
                    UnicLog.e("JavaScript", msg);
                    break;
                default:
                    UnicLog.d("JavaScript", msg);
            }
            // The reply body is the received parameters object itself, echoed back unchanged.
            sendResult(jsMessage, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(jsMessage, 20004, "异常" + e.getMessage());
        }
    }

    /*
    * H5检测是否存在文件存储权限
    * */
    public void checkStoragePermission(JsMessage jsMessage) {
        // Only WRITE_EXTERNAL_STORAGE is checked, against the container's activity. Both branches
        // reply with the success code, so the page must read the storagePermission flag rather
        // than the call status.
        if (ContextCompat.checkSelfPermission(mEngine.getWebViewContainer().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            UnicLog.w("checkStoragePermission", "未获取文件存储权限");
            sendResult(jsMessage, JsResult.CODE_SUCCESS, "{\"storagePermission\":false}");
        } else {
            UnicLog.i("checkStoragePermission", "已获取文件存储权限");
            sendResult(jsMessage, JsResult.CODE_SUCCESS, "{\"storagePermission\":true}");
        }
    }


    /*
    * 获取录音文件根目录
    * */
    public void getRecordRootPath(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            value.put("rootPath", Constant.ISE_RECORD_DIR);
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }

    /*
    * 获取Apk下载根目录
    * */
    public void getApkDownloadRootPath(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            // This is the same folder clearCache deletes, so anything downloaded here is lost on a
            // cache clear.
            value.put("rootPath", Environment.getExternalStorageDirectory().getPath() + "/appRelease_download/");
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }

    /*
    * 获取欢迎页Url
    * */
    public void getWelcomeUrl(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            value.put("url", "http://welcome.example/appvue");
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }

    /*
    * 校验文件路径是否有效
    * */
    public void checkNativePath(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            JSONObject params = message.parameters;
            String path = params.getString("path");
            File file = new File(path);
            // The flag is a string, and "0" is the positive answer: only an existing regular file
            // gives "0". A directory or a missing path both give "1".
            if (file.exists() && file.isFile()) {
                value.put("isSuccess", "0");
            } else {
                value.put("isSuccess", "1");
            }
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }

    /*
    * 从临时目录获取文件路径
    * */
    public void getRawPath(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            JSONObject params = message.parameters;
            String name = params.getString("name");
            if (name != null) {
                // With a parent File, the leading slash in the child does not make it absolute, so
                // the lookup stays under the app's private files directory in ifly_temp_audio.
                File file = new File(mEngine.getWebViewContainer().getActivity().getFilesDir(), "/ifly_temp_audio/" + name);
                if (file.exists()) {
                    value.put("rawpath", file.getAbsolutePath());
                } else {
                    // A missing file is reported as an empty rawpath string, not as an error.
                    value.put("rawpath", "");
                }
            } else {
                value.put("rawpath", "");
            }
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }
    /*
    * 清除缓存
    * */
    public void clearCache(JsMessage message) {
        try {
            JSONObject value = new JSONObject();
            // Only the WebView's back/forward history is dropped here; the deletions below handle
            // files on storage.
            mEngine.getWebView().clearHistory();
            // The whole Hydra root tree goes first. If Constant.ISE_RECORD_DIR lies inside it, the
            // mkdirs that follows must come after this delete, or the recreated directory would be
            // wiped again.
            deleteFile(new File(HydraConstants.ROOT_PATH));
            // 录音保存时不再创建目录, 清除后需重建
            new File(Constant.ISE_RECORD_DIR).mkdirs();
            deleteFile(new File(Environment.getExternalStorageDirectory().getPath() + "/appRelease_cache"));
            // The boolean results of the deletions are not checked, so "clear":"ok" is sent even
            // if some files could not be removed.
            deleteFile(new File(Environment.getExternalStorageDirectory().getPath() + "/appRelease_download/"));
            value.put("clear", "ok");
            sendResult(message, JsResult.CODE_SUCCESS, value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(message, 20004, "异常" + e.getMessage());
        }
    }

    /**
     * Deletes depth-first, because File.delete refuses a non-empty directory. If listFiles returns
     * null, the directory delete is still tried and simply fails. A path that does not exist
     * matches neither branch and is left alone.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();//再删除这个空文件夹
        } else if (file.exists()) {
            file.delete();
        }
    }

}
