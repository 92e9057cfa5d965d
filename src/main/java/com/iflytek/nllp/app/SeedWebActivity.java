/*
 * Hosts the hybrid web app. onCreate shows a loading dialog, starts X5 setup, resolves a start URL
 * and starts a background audio unpack. It then builds a Hydra container with JS injection, Sonic
 * and X5, places its view full-screen and registers named native plugins. A replacement
 * WebViewClient dismisses the dialog when a page finishes. On load errors it clears history, form
 * data and cache and reloads, sharing retryTimes between both error callbacks, and after three
 * reloads it shows a bundled error page. Permission results for storage and recording open dialogs
 * through ActivityUtils.
 */
package com.iflytek.nllp.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.iflytek.applib.core.AppReleaseService;
import com.iflytek.hydra.framework.Hydra;
import com.iflytek.hydra.framework.HydraConfig;
import com.iflytek.hydra.framework.HydraContainer;
import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.Const.Constant;
import com.iflytek.nllp.plugin.ActivityStatePlugin;
import com.iflytek.nllp.plugin.AppReleasePlugin;
import com.iflytek.nllp.plugin.DirPayPlugin;
import com.iflytek.nllp.plugin.EvaluateCloudPlugin;
import com.iflytek.nllp.plugin.FileStoragePlugin;
import com.iflytek.nllp.plugin.PermissionPlugin;
import com.iflytek.nllp.plugin.PscEvaluatePlugin;
import com.iflytek.nllp.plugin.ScreenControlPlugin;
import com.iflytek.nllp.ui.LoadingDialog;
import com.iflytek.nllp.util.ActivityUtils;
import com.iflytek.nllp.util.UnzipFromAssets;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.regex.Pattern;

public class SeedWebActivity extends Activity implements HydraContainer {
    private Hydra mHydra;
    private final static Pattern PATTERN = Pattern.compile("(http|ftp|https):\\/\\/([\\w.]+\\/?)\\S*");
    /**
     * Counts reloads triggered by load errors for the life of the activity; once it reaches 3, the
     * error page is loaded instead.
     */
    private int retryTimes = 0;

    /**
     * Starts X5 core setup on the application context; the callbacks only log, so onCreate goes on
     * without waiting for them.
     */
    private void initX5() {
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                UnicLog.i("initX5", "x5 core is init Finished");
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                UnicLog.i("initX5", "x5 core is inited:" + isX5Core);
            }
        });
    }

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown first so it stays up until onPageFinished, or until the error path gives up,
        // dismisses it.
        loadingDialog = new LoadingDialog(this, "努力加载中...", R.mipmap.ic_dialog_loading);
        loadingDialog.show();

        initX5();
        //透明大背景
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        String url = null;
        if (PATTERN.matcher("http://platform.example/appvue").matches()) {
            url = "http://platform.example/appvue";
        } else if ("http://platform.example/appvue" != null && "http://platform.example/appvue".startsWith("file:///android_asset")) {
            url = "http://platform.example/appvue";
        } else {
            String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/hydra_web/html/" + "http://platform.example/appvue";
            File file = new File(cachePath);
            if (file.exists()) {
                url = "file://" + cachePath;
            }
        }

        // The unpack runs on its own thread, so the page may start loading before the audio files
        // are in place.
        unZipData();

        HydraConfig config = new HydraConfig.Builder()
                .enableJsInject(true)
                .enableSonic(true)
                .enableX5(true)
                .build();

        // Hydra receives an empty string when no URL was resolved.
        mHydra = new Hydra(this, url == null ? "" : url, config);
        FrameLayout frameLayout = new FrameLayout(this);
        this.setContentView(frameLayout);
        frameLayout.addView(mHydra.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each plugin is registered under a fixed name paired with its class's canonical name.
        mHydra.registerPlugin("EvaluateCloudPlugin", EvaluateCloudPlugin.class.getCanonicalName());
        mHydra.registerPlugin("AppReleasePlugin", AppReleasePlugin.class.getCanonicalName());
        mHydra.registerPlugin("DirPayPlugin", DirPayPlugin.class.getCanonicalName());
        mHydra.registerPlugin("FileStoragePlugin", FileStoragePlugin.class.getCanonicalName());
        mHydra.registerPlugin("ActivityStatePlugin", ActivityStatePlugin.class.getCanonicalName());
        mHydra.registerPlugin("ScreenControlPlugin", ScreenControlPlugin.class.getCanonicalName());
        mHydra.registerPlugin("PermissionPlugin", PermissionPlugin.class.getCanonicalName());
        mHydra.registerPlugin("PscEvaluatePlugin", PscEvaluatePlugin.class.getCanonicalName());

        // 创建本地录音文件路径
        File evaluate_file = new File(Constant.ISE_RECORD_DIR);
        // mkdirs also creates any missing parent directories of the recording path.
        if (!evaluate_file.exists()) {
            evaluate_file.mkdirs();
        }

        ((WebView) mHydra.getView()).setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                UnicLog.i("onReceivedError", "webView加载失败！");
                // With retryTimes at 0, 1 and 2 the page reloads, so the fourth error loads the
                // error page.
                if (retryTimes < 3) {
                    ((WebView) mHydra.getView()).clearHistory();
                    ((WebView) mHydra.getView()).clearFormData();
                    ((WebView) mHydra.getView()).clearCache(true);
                    ((WebView) mHydra.getView()).reload();
                    retryTimes++;
                } else {
                    // The dialog is dismissed here because a failing page may never reach
                    // onPageFinished.
                    loadingDialog.dismiss();
                    ((WebView) mHydra.getView()).loadUrl("file:///android_asset/errorPage/error.html");
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);

                // Only main-frame requests and paths ending in .js or .html trigger retries; an
                // HTTP error on /img/a.png is only logged with its status code and reason.
                if (webResourceRequest.isForMainFrame() || webResourceRequest.getUrl().getPath().endsWith(".js") || webResourceRequest.getUrl().getPath().endsWith(".html")) {

                    UnicLog.w("onReceivedHttpError", webResourceRequest.getUrl() + "页面加载出错");
                    if (retryTimes < 3) {
                        ((WebView) mHydra.getView()).clearHistory();
                        ((WebView) mHydra.getView()).clearFormData();
                        ((WebView) mHydra.getView()).clearCache(true);
                        ((WebView) mHydra.getView()).reload();
                        retryTimes++;
                    } else {
                        loadingDialog.dismiss();
                        ((WebView) mHydra.getView()).loadUrl("file:///android_asset/errorPage/error.html");
                    }
                } else {
                    UnicLog.w("onReceivedHttpError", webResourceRequest.getUrl() + "请求错误" + webResourceResponse.getStatusCode() + webResourceResponse.getReasonPhrase());
                }
            }
        });
    }

    /**
     * 解压音频文件
     */
    private void unZipData() {
        new Thread(() -> {
            File tempAudioPath = new File(getFilesDir(), "/ifly_temp_audio/");
            // A fresh unpack runs when the directory is missing.
            if (!tempAudioPath.exists()) {
                tempAudioPath.mkdirs();
                //拷贝所有音频文件到应用目录下
                try {
                    UnzipFromAssets.unZip(SeedWebActivity.this, "raw_audio.zip", tempAudioPath.getAbsolutePath(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An existing directory is unpacked again when it cannot be listed or holds fewer
                // than 3 entries, for example 2 files left by a partial unpack.
                if (tempAudioPath.listFiles() == null || tempAudioPath.listFiles().length < 3) {//正常为3个
                    //拷贝所有音频文件到应用目录下
                    try {
                        UnzipFromAssets.unZip(SeedWebActivity.this, "raw_audio.zip", tempAudioPath.getAbsolutePath(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android reports empty arrays when the request was interrupted, so there is nothing to
        // act on.
        if (grantResults.length == 0) {
            return;
        }
        // 被拒绝且仍可再次申请时置为false
        boolean neverAskPermission = true;
        // The first denied storage permission decides. If no rationale is offered, the user has
        // blocked further prompts, so the request dialog opens and the method returns. Otherwise
        // the flag turns false and the loop stops. When every permission was granted, no dialog is
        // shown.
        if (requestCode == Constant.SPLASH_REQUEST_STORAGE_PERMISSION) {
            //遍历每个授权结果
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SeedWebActivity.this, permissions[i])) {
                        ActivityUtils.requestStoragePermissionDialog(SeedWebActivity.this);
                        return;
                    } else {
                        neverAskPermission = false;
                    }
                    break;
                }
            }
            if (!neverAskPermission) {
                ActivityUtils.confirmRequestStoragePermissionDialog(SeedWebActivity.this);
            }
            return;
        } else if (requestCode == Constant.SPLASH_REQUEST_RECORD_PERMISSION) {
            // Same rule for recording permission, using the record-audio dialogs.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SeedWebActivity.this, permissions[i])) {
                        ActivityUtils.requestRecordAudioPermissionDialog(SeedWebActivity.this);
                        return;
                    } else {
                        neverAskPermission = false;
                    }
                    break;
                }
            }
            if (!neverAskPermission) {
                ActivityUtils.confirmRequestRecordAudioPermissionDialog(SeedWebActivity.this);
            }
            return;
        }
    }

    @Override
    protected void onDestroy() {
        //停止后台请求
        AppReleaseService.getInstance().cancelRequest();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        // The container reaches this activity through this method.
        return this;
    }
}
