/*
 * Hosts the app's web UI in a Hydra container whose view is an X5 WebView, with a GIF splash image
 * stacked over it until a page first finishes loading. onCreate drops duplicate launcher entries,
 * picks the start URL, starts audio unzipping on a background thread, builds Hydra and registers
 * its plugins, lays out the views, then installs a WebViewClient before reloading. That client
 * arms a one-shot timeout on a scheduled executor when a page starts and cancels it by shutting
 * the executor down when a page finishes. Failed loads are retried up to three times before the
 * bundled error page is shown. Timeout messages reach the UI thread through mHandler, and
 * permission results are routed by request code.
 */
package com.iflytek.nllp.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.iflytek.plugin.liveness.LivenessPlugin;
import com.iflytek.plugin.qrcode.QRCodePlugin;
import com.iflytek.plugin.download.DownloadPlugin;
import com.iflytek.plugin.share.SharePlugin;
import com.iflytek.plugin.upload.UploadPlugin;
import com.iflytek.plugin.video.VideoPlugin;
import com.iflytek.nllp.util.ActivityUtils;
import com.iflytek.nllp.util.StatusBarUtil;
import com.iflytek.nllp.util.UnzipFromAssets;
import com.iflytek.plugin.speech.SpeechPlugin;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifDrawable;

/**
 * @类名称: MainWebActivity
 * @类描述: Web加载页面
 */
public class MainWebActivity extends Activity implements HydraContainer {
    /**
     * Created in onCreate before setSplashView and the WebViewClient need its view; every use
     * casts getView() to the X5 WebView, which matches the enableX5(true) config.
     */
    private Hydra mHydra;
    /**
     * Splash overlay; it is added to the FrameLayout after the web view, so it draws on top until
     * showWebView hides it.
     */
    private ImageView mImageView;
    private FrameLayout webContainer;
    /**
     * Shared by onReceivedError and onReceivedHttpError and not reset in this class, so the three
     * retries are counted across all failures over the activity's life.
     */
    private int retryTimes = 0;//加载失败次数
    /**
     * Set once by showWebView; it stops new timeouts from being scheduled and makes a pending
     * timeout message do nothing.
     */
    private boolean webViewIsShow = false;
    /**
     * Milliseconds; the timer fires 30 s after onPageStarted if no page has finished by then.
     */
    private long timeout = 30000;//加载webView的超时时长
    private static final int MSG_PAGE_TIMEOUT = 0x3E9;
    /**
     * Single thread used only for the load timeout; onPageFinished and onDestroy shut it down,
     * which also cancels a pending timeout.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private static final Pattern PATTERN = Pattern.compile("(http|ftp|https):\\/\\/([\\w.]+\\/?)\\S*");

    /**
     * Stacks the Hydra view and the splash image in one FrameLayout; the order of addView decides
     * which one is drawn on top.
     */
    private void setSplashView() {
        webContainer = new FrameLayout(this);
        webContainer.addView(mHydra.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mImageView = new ImageView(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(param);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setBackgroundColor(Color.WHITE);
        try {
            // On failure the image view keeps its white background with no animation, and loading
            // continues.
            GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.progress);
            mImageView.setImageDrawable(gifDrawable);
        } catch (IOException e) {
            UnicLog.w("progress gif", "加载异常", e);
        }
        webContainer.addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(webContainer);

        //设置沉浸式状态栏
        StatusBarUtil.setRootViewFitsSystemWindows(MainWebActivity.this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(MainWebActivity.this);
        // If a dark status bar theme cannot be applied, it falls back to a fixed status bar
        // colour.
        if (!StatusBarUtil.setStatusBarDarkTheme(MainWebActivity.this, true)) {
            StatusBarUtil.setStatusBarColor(MainWebActivity.this, 0x55000000);
        }
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void initX5() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        //开启性能增强模式
        QbSdk.initTbsSettings(map);
    }

    /**
     * Returns the configured web URL only when it fully matches PATTERN; otherwise it returns the
     * bundled error page, so a malformed build value never reaches loadUrl.
     */
    private String getWebUrl() {
        Matcher matcher = PATTERN.matcher(BuildConfig.WEB_URL_String);
        return matcher.matches() ? BuildConfig.WEB_URL_String : Constant.ASSERT_PATH + "/errorPage/error.html";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this activity starts on top of an existing task from a launcher MAIN intent, or is
        // brought to the front, it finishes at once, so no second copy stacks over the running
        // one.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            if (mainIntent != null) {
                String action = mainIntent.getAction();
                if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }

                if ((mainIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                    finish();
                    return;
                }
            }
        }

        // Runs before the Hydra and its X5 WebView are created, so the setting is already passed
        // to QbSdk by then.
        initX5();
        String webUrl = getWebUrl();

        // Runs on its own thread, so page setup below does not wait for extraction to finish.
        unZipData();

        HydraConfig config = new HydraConfig.Builder()
                .enableJsInject(true)
                .enableSonic(true)
                .enableX5(true)
                .build();
        mHydra = new Hydra(this, webUrl == null ? "" : webUrl, config);

        // Each plugin is registered with a name key and its class's canonical name; Hydra receives
        // the class name and not an instance.
        mHydra.registerPlugin("AppReleasePlugin", AppReleasePlugin.class.getCanonicalName());
        mHydra.registerPlugin("PermissionPlugin", PermissionPlugin.class.getCanonicalName());
        mHydra.registerPlugin("ScreenControlPlugin", ScreenControlPlugin.class.getCanonicalName());
        mHydra.registerPlugin("VideoPlugin", VideoPlugin.class.getCanonicalName());
        mHydra.registerPlugin("EvaluateCloudPlugin", EvaluateCloudPlugin.class.getCanonicalName());
        mHydra.registerPlugin("PscEvaluatePlugin", PscEvaluatePlugin.class.getCanonicalName());
        mHydra.registerPlugin("SpeechPlugin", SpeechPlugin.class.getCanonicalName());
        mHydra.registerPlugin("DirPayPlugin", DirPayPlugin.class.getCanonicalName());
        mHydra.registerPlugin("FileStoragePlugin", FileStoragePlugin.class.getCanonicalName());
        mHydra.registerPlugin("ActivityStatePlugin", ActivityStatePlugin.class.getCanonicalName());
        mHydra.registerPlugin("LivenessPlugin", LivenessPlugin.class.getCanonicalName());
        mHydra.registerPlugin("QRCodePlugin", QRCodePlugin.class.getCanonicalName());
        mHydra.registerPlugin("UploadPlugin", UploadPlugin.class.getCanonicalName());
        mHydra.registerPlugin("DownloadPlugin", DownloadPlugin.class.getCanonicalName());
        mHydra.registerPlugin("SharePlugin", SharePlugin.class.getCanonicalName());

        // A missing record directory is treated as a first launch: the directory is created and
        // the WebView's history, form data and cache are cleared.
        File recordFileDir = new File(Constant.ISE_RECORD_DIR);
        if (!recordFileDir.exists()) {
            recordFileDir.mkdirs();
            ((WebView)mHydra.getView()).clearHistory();
            ((WebView)mHydra.getView()).clearFormData();
            ((WebView)mHydra.getView()).clearCache(true);
        }

        // On API 21 and above, the web view accepts third-party cookies and refuses mixed content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView)mHydra.getView(), true);
            ((WebView)mHydra.getView()).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Must come after mHydra exists, because the container adds mHydra.getView().
        setSplashView();

        ((WebView)mHydra.getView()).setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);

                // Timeouts are armed only until the first successful load; later navigations start
                // no timer.
                if(!webViewIsShow) {
                    // 开始加载webView延迟之后接收到加载完成失败消息时进行webView超时处理，设置timeout时间后未收到加载完成，为超时
                    executorService.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Guards against a shutdown that happens after the task has already
                            // started running.
                            if (!executorService.isShutdown()) {
                                UnicLog.w("timeout", "webView加载超时");
                                // The task runs on the executor thread, so the timeout goes
                                // through mHandler to touch views on the main thread.
                                Message message = new Message();
                                message.what = MSG_PAGE_TIMEOUT;

                                mHandler.sendMessage(message);
                            }
                        }
                    }, timeout, TimeUnit.MILLISECONDS);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // shutdownNow cancels the pending timeout; the executor cannot take new tasks
                // after this.
                if (!executorService.isShutdown()) {
                    executorService.shutdownNow();
                }
                UnicLog.i("onPageFinished", "webView加载完成");
                // Called on every finished page; showWebView acts only the first time.
                showWebView();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                UnicLog.i("onReceivedError", "webView加载失败！");
                // Clears state and reloads while fewer than three retries are used; for example,
                // with retryTimes at 3 the fourth failure loads the error page instead.
                if( retryTimes < 3 ) {
                    ((WebView)mHydra.getView()).clearHistory();
                    ((WebView)mHydra.getView()).clearFormData();
                    ((WebView)mHydra.getView()).clearCache(true);
                    ((WebView)mHydra.getView()).reload();
                    retryTimes++;
                } else {
                    ((WebView)mHydra.getView()).loadUrl( Constant.ASSERT_PATH + "/errorPage/error.html");
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                // Only main-frame requests or paths ending in .js or .html count as page failures
                // and use the same retry budget; other resources are only logged with their status
                // code and reason.
                if(webResourceRequest.isForMainFrame() || webResourceRequest.getUrl().getPath().endsWith(".js") || webResourceRequest.getUrl().getPath().endsWith(".html")) {
                    UnicLog.w("onReceivedHttpError", webResourceRequest.getUrl() + "页面加载出错");
                    if (retryTimes < 3) {
                        ((WebView) mHydra.getView()).clearHistory();
                        ((WebView) mHydra.getView()).clearFormData();
                        ((WebView) mHydra.getView()).clearCache(true);
                        ((WebView) mHydra.getView()).reload();
                        retryTimes++;
                    } else {
                        ((WebView) mHydra.getView()).loadUrl(Constant.ASSERT_PATH + "/errorPage/error.html");
                    }
                } else {
                    UnicLog.w("onReceivedHttpError", webResourceRequest.getUrl() + "请求错误" + webResourceResponse.getStatusCode() + webResourceResponse.getReasonPhrase());
                }
            }
        });

        ((WebView)mHydra.getView()).reload();
    }

    /**
     * Only the first call hides the splash image and sets the flag; later calls do nothing.
     */
    private void showWebView(){
        if(!webViewIsShow) {
            UnicLog.i("showWebView", "webView加载完成显示webView");
            mImageView.setVisibility(View.GONE);
            webViewIsShow = true;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE but asks for the whole storage group; results arrive
     * under SPLASH_REQUEST_STORAGE_PERMISSION.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    Constant.PERMISSIONS_STORAGE,
                    Constant.SPLASH_REQUEST_STORAGE_PERMISSION);
        }
    }

    /**
     * Extracts raw_audio.zip from assets into ifly_temp_audio under the files directory when that
     * directory is missing, or when it cannot be listed or holds fewer than three entries; for
     * example, a directory with two files is extracted again. Errors are logged on the background
     * thread and not passed to the caller.
     */
    private void unZipData() {
        new Thread(() -> {
            File audioDir = new File(getFilesDir(), "/ifly_temp_audio/");
            if( !audioDir.exists() ){
                audioDir.mkdirs();
                try {
                    UnzipFromAssets.unZip(MainWebActivity.this, "raw_audio.zip", audioDir.getAbsolutePath(), true);
                } catch (Exception e) {
                    UnicLog.e("unzipData", "解压数据出现异常", e);
                }
            } else if( audioDir.listFiles() == null || audioDir.listFiles().length < 3 ) {
                try {
                    UnzipFromAssets.unZip(MainWebActivity.this, "raw_audio.zip", audioDir.getAbsolutePath(), true);
                } catch (Exception e) {
                    UnicLog.e("unzipData", "解压数据出现异常", e);
                }
            }
        }).start();
    }

    /**
     * Created during field initialization on the main thread, so it binds to the main looper and
     * handleMessage runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAGE_TIMEOUT:
                    // Checks the flag again because a page may have finished after the timeout
                    // message was posted; only then is the error page loaded and the toast shown.
                    if(mHydra.getView() != null && !webViewIsShow) {
                        UnicLog.w("handleMessage", "webView加载超时，重新加载中...");
                        Toast.makeText(MainWebActivity.this, "网络不稳定加载失败，请检查网络后重试！", Toast.LENGTH_LONG).show();
                        ((WebView) mHydra.getView()).loadUrl(Constant.ASSERT_PATH + "/errorPage/error.html");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as when the request is cancelled, is ignored.
        if( grantResults.length == 0 ) {
            return;
        }

        // Checked independently of the chain below; it broadcasts "action.app.download" with hasP
        // taken from the first result only.
        if (requestCode == AppReleasePlugin.STORAGE_REQ_CODE){
            Intent intent = new Intent("action.app.download");
            boolean hasPermission = false;
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                hasPermission = true;
                intent.putExtra("hasP",hasPermission);
            }else {
                intent.putExtra("hasP",hasPermission);
            }
            sendBroadcast(intent);
        }

        // Stops at the first denied permission. If the system would not show a rationale, which
        // after a denial means the user chose not to be asked again, the first dialog is shown and
        // the method returns; otherwise the confirm dialog is shown.
        if (requestCode == Constant.SPLASH_REQUEST_STORAGE_PERMISSION) {
            boolean isOk = true;
            for (int perIndex = 0; perIndex < grantResults.length; perIndex++) {
                if (grantResults[perIndex] == PackageManager.PERMISSION_DENIED) {
                    isOk = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[perIndex])) {
                        ActivityUtils.requestStoragePermissionDialog(this);
                        return;
                    }
                    break;
                }
            }
            if(!isOk) {
                ActivityUtils.confirmRequestStoragePermissionDialog(this);
            }
        } else if (requestCode == Constant.SPLASH_REQUEST_RECORD_PERMISSION) {
            // Same handling as the storage branch, but with the record-audio dialogs.
            boolean isOk = true;
            for (int perIndex = 0; perIndex < grantResults.length; perIndex++) {
                if (grantResults[perIndex] == PackageManager.PERMISSION_DENIED) {
                    isOk = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[perIndex])) {
                        ActivityUtils.requestRecordAudioPermissionDialog(this);
                        return;
                    }
                    break;
                }
            }
            if(!isOk) {
                ActivityUtils.confirmRequestRecordAudioPermissionDialog(this);
            }
        }
    }



    /**
     * Cancels release-service requests and stops the executor before destruction, so no timeout
     * message arrives for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        UnicLog.i("onDestroy", "Activity 正在销毁");
        AppReleaseService.getInstance().cancelRequest();
        executorService.shutdownNow();
        super.onDestroy();
    }

    /**
     * Satisfies HydraContainer by returning this activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
