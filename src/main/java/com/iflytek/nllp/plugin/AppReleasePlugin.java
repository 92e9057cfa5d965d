/*
 * Lets page scripts read the version and device state, check a release service for updates,
 * download an update package to external storage and install it. checkVersion and downloadApk keep
 * the calling message and a result object in fields, and the service callbacks reply through those
 * fields, so only the latest call of each kind is answered. downloadApk needs both read and write
 * storage permission; without them the plugin asks the host activity and stops. A later
 * ACTION_APP_DOWNLOAD broadcast then either retries with the saved message or asks for permission
 * again. openFile hands a local package file to the system installer and closes the container
 * activity.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.applib.config.EnvironmentPath;
import com.iflytek.applib.config.EnvironmentType;
import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.applib.service.AppReleaseListener;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.model.MobileStateModel;
import com.iflytek.nllp.util.SystemUtils;
import com.okhttplib.HttpInfo;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;

public class AppReleasePlugin extends HydraPlugin {
    public static final String ACTION_APP_DOWNLOAD = "action.app.download";
    /**
     * Request code sent with the permission request; the host activity receives the answer under
     * this code.
     */
    public static final int STORAGE_REQ_CODE = 222;
    // checkVersion
    private JsMessage _checkMsg = null;
    // 检查结果
    private JSONObject _checkResult = null;
    // downloadApk
    private JsMessage _downloadMsg = null;
    private JSONObject _downloadResult = null;

    /**
     * Registered in the constructor and kept for the plugin's whole life.
     */
    DownloadReceiver downloadReceiver = new DownloadReceiver();

    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "hasP" extra tells whether storage permission was granted; a missing extra
            // counts as not granted.
            boolean hasPermission = intent.getBooleanExtra("hasP", false);
            if (hasPermission) {
                // Retries with the message saved by the last downloadApk call, which stopped
                // earlier for lack of permission.
                downloadApk(_downloadMsg);
            } else {
                //未授予权限
                reqStoragePermisssion();
            }
        }
    }

    public AppReleasePlugin(HydraEngine engine) {
        super(engine);

        getContext().registerReceiver(downloadReceiver, new IntentFilter(ACTION_APP_DOWNLOAD));
    }

    public void getCurrentVersion(final JsMessage jsMsg) {
        JSONObject data = new JSONObject();
        // Fixed value; nothing is read from the installed package.
        data.put("version", "4.0.1020");
        sendResult(jsMsg, JsResult.CODE_SUCCESS, data.toJSONString());
    }

    public void getSystemState(final JsMessage jsMsg) {

        // 获取操作系统相关状态信息
        JSONObject data = new JSONObject();
        MobileStateModel clientState = SystemUtils.getSystemState(mContext);
        UnicLog.i("clientState", clientState.toString());
        // The model is sent as its toString text, so the script gets a string inside the JSON, not
        // a nested object.
        data.put("clientState", clientState.toString());

        sendResult(jsMsg, JsResult.CODE_SUCCESS, data.toJSONString());
    }

    public void checkVersion(final JsMessage jsMsg) {
        EnvironmentPath.setTestBaseUrl("http://portal.corp.example/");
        // Overwritten on every call, so a check that is still pending answers through the newest
        // message and result object.
        _checkMsg = jsMsg;
        _checkResult = new JSONObject();
        EnvironmentType et = EnvironmentType.TEST;
        String version = "{version:1020}";
        // Picks TEST when the fixed base address contains one of the listed test hosts, otherwise
        // RELEASE. That choice sets both the reported addressUrl and the environment passed to
        // checkUpdate.
        if ("http://portal.corp.example/".contains("alpha.corp.example") || "http://portal.corp.example/".contains("test1.corp.example") || "http://portal.corp.example/".contains("test2.corp.example") || "http://portal.corp.example/".contains("test3.corp.example") || "http://portal.corp.example/".contains("stage.paas.example")) {
            et = EnvironmentType.TEST;
        } else {
            et = EnvironmentType.RELEASE;
        }
        Log.e("AppReleasePlugin", "checkVersion: " + EnvironmentPath.getTestBaseUrl());
        // The request parameters go into the result first, so the script sees the environment,
        // version text and address next to the answer.
        _checkResult.put("environmentType", et);
        _checkResult.put("userFieldJson", version);
        String url;
        if (et == EnvironmentType.TEST) {
            // The test base is reset before the address is built, so the url is that base followed
            // by the checkAppVersion path.
            EnvironmentPath.setTestBaseUrl("http://stage.paas.example/mapp");
            url = EnvironmentPath.getTestBaseUrl() + "/sdk-release/sdk/checkAppVersion";
        } else {
            url = "http://release.paas.example/sdk-release/sdk/checkAppVersion";
        }
        _checkResult.put("addressUrl", url);

        UnicLog.i("checkV_params", _checkResult.toJSONString());

        AppReleaseService.getInstance().checkUpdate(et, "123456", version, new AppReleaseListener() {
            @Override
            public void onSuccess(String response) {
                // The raw service response is passed on as a string under "data".
                _checkResult.put("data", response);
                UnicLog.i("AppCheckVersion", _checkResult.toJSONString());
                sendResult(_checkMsg, JsResult.CODE_SUCCESS,
                        _checkResult.toJSONString());
            }

            @Override
            public void onFail(HttpInfo info) {
                // A failure is also answered with CODE_SUCCESS; the script tells it apart because
                // retCode and retDetail are present and data is not.
                _checkResult.put("retCode", info.getRetCode());
                _checkResult.put("retDetail", info.getRetDetail());
                UnicLog.e("AppCheckVersion", _checkResult.toJSONString());
                sendResult(_checkMsg, JsResult.CODE_SUCCESS,
                        _checkResult.toJSONString());
            }
        });

    }

    public void downloadApk(final JsMessage jsMsg) {
        // Saved before the permission check so the broadcast receiver can retry with it once
        // permission is granted.
        _downloadMsg = jsMsg;
        if (!hasStoragePermission()) {
            //未授予权限
            reqStoragePermisssion();
            // No reply is sent yet; this message is answered only by a later retry.
            return;
        }

        try {
            // A missing parameter or any other exception in this block is answered with error
            // 20004.
            String downloadPath = jsMsg.parameters.getString("downloadPath");
            _downloadResult = new JSONObject();

            UnicLog.i("downloadApk", "下载地址：" + downloadPath);
            final File appDir = new File(Environment.getExternalStorageDirectory().getPath() + "/appRelease_download/");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            AppReleaseService.getInstance().downloadApk(downloadPath, Environment.getExternalStorageDirectory().getPath() + "/appRelease_download/", new ProgressCallback() {
                @Override
                public void onProgressMain(int progress, long total, long speed, boolean done) {
                    // The same _downloadResult is reused for every progress call and for the final
                    // response, so the response still carries the last percent.
                    _downloadResult.put("percent", progress);
                    _downloadResult.put("callbackType", "progress");
                    UnicLog.i("downloadApk", "下载进度：" + _downloadResult.toJSONString());
                    sendResult(_downloadMsg, JsResult.running(_downloadResult.toJSONString()));
                }

                @Override
                public void onResponseMain(String filePath, HttpInfo info) {
                    // Success is still sent as a running result, and the script tells it from
                    // progress by callbackType "response". Failure closes the call with code 30001
                    // and a separate object holding errorCode and errorDetail.
                    if (HttpInfo.SUCCESSFULLY == info.getRetCode()) {
                        _downloadResult.put("detail", info.getRetDetail());
                        _downloadResult.put("callbackType", "response");
                        UnicLog.i("downloadApk", "下载结果：" + _downloadResult.toJSONString());
                        sendResult(_downloadMsg, JsResult.running(_downloadResult.toJSONString()));
                    } else {
                        JSONObject errorMsg = new JSONObject();
                        errorMsg.put("errorCode", info.getRetCode());
                        errorMsg.put("errorDetail", info.getRetDetail());
                        UnicLog.e("downloadApk", "下载结果：" + _downloadResult.toJSONString());
                        sendResult(_downloadMsg, 30001, errorMsg.toJSONString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            sendError(jsMsg, 20004,
                    "downloadApk异常" + e.getMessage());
        }
    }

    private boolean hasStoragePermission() {
        // Both permissions must be granted; if either is missing this returns false, and
        // downloadApk then asks for permission.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            //读写存储权限均已获得
            return true;
        }
        return false;
    }

    private void reqStoragePermisssion() {
        // The cast throws if the context is not an Activity; the answer reaches that activity
        // under STORAGE_REQ_CODE.
        ActivityCompat.requestPermissions((Activity) getContext(), new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, STORAGE_REQ_CODE);
    }

    public void openFile(final JsMessage jsMsg) {
        try {
            String filePath = jsMsg.parameters.getString("filePath");
            File file = new File(filePath);
            Intent installApk = new Intent(Intent.ACTION_VIEW);
            installApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android 7.0 on, file URIs cannot be passed to other apps. A FileProvider
            // content URI is used instead, with the package name as authority, and read access is
            // granted to the installer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
                Uri apkUri =
                        FileProvider.getUriForFile(mContext, mContext.getPackageName(), file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                installApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApk.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // Older versions accept a plain file URI.
                installApk.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // Starts the installer in a new task, then closes the container activity.
            mEngine.getWebViewContainer().getActivity().startActivity(installApk);
            mEngine.getWebViewContainer().getActivity().finish();
        } catch (Exception e) {
            // Failures such as a path FileProvider does not cover, or no app to handle the intent,
            // are logged and answered with error 20004.
            UnicLog.e("AppReleasePlugin", "installApk 安装更新包出现异常", e);
            sendError(jsMsg, 20004,
                    "openFile异常" + e.getMessage());
        }
    }
}
