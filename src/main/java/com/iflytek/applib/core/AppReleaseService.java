/*
 * Checks a server for a newer app version and downloads the install package over one shared OkHttp
 * client, posting every outcome through one main-looper Handler. init may run first to give the
 * client a disk cache; otherwise client() builds a plain client on first use. checkUpdate posts a
 * form to the environment's base URL plus CHECK_PATH and answers an AppReleaseListener exactly
 * once. downloadApk streams the body into a file through save, posting progress as it goes and
 * then one final onResponseMain. cancelRequest cancels every call held by the shared client's
 * dispatcher, checks and downloads alike.
 */
package com.iflytek.applib.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.iflytek.applib.config.EnvironmentPath;
import com.iflytek.applib.config.EnvironmentType;
import com.iflytek.applib.service.AppReleaseListener;
import com.okhttplib.HttpInfo;
import com.okhttplib.callback.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用更新服务: 版本检查与安装包下载, 结果在主线程回调
 */
public class AppReleaseService {

    private static final String CHECK_PATH = "/sdk-release/sdk/checkAppVersion";
    private static final AppReleaseService INSTANCE = new AppReleaseService();

    /**
     * Bound to the main looper, so listener and callback methods run on the UI thread whichever
     * OkHttp worker finished the call, and they run in the order they were posted.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by init, or lazily by client(); both are synchronized, so two first uses at once still
     * build one client. Calling init again replaces the client, and cancelRequest then reaches
     * only calls made on the new one.
     */
    private OkHttpClient mClient;

    public static AppReleaseService getInstance() {
        return INSTANCE;
    }

    /**
     * 请求缓存放在外部存储的 appRelease_cache 目录
     */
    public synchronized void init(Context context) {
        File cacheDir = new File(Environment.getExternalStorageDirectory(), "appRelease_cache");
        // The cache is capped at 1024 * 1024 bytes, that is 1 MB of stored responses.
        mClient = new OkHttpClient.Builder().cache(new Cache(cacheDir, 1024 * 1024)).build();
    }

    private synchronized OkHttpClient client() {
        if (mClient == null) {
            mClient = new OkHttpClient();
        }
        return mClient;
    }

    /**
     * 取消进行中的检查和下载
     */
    public void cancelRequest() {
        // Cancelled calls end in onFailure, so their listeners still receive a NET_FAILURE.
        client().dispatcher().cancelAll();
    }

    /**
     * 向环境对应的服务检查 appKey 应用的新版本, userFieldJson 为应用自定义的版本信息
     */
    public void checkUpdate(EnvironmentType type, String appKey, String userFieldJson, final AppReleaseListener listener) {
        FormBody body = new FormBody.Builder()
                .add("appKey", appKey)
                .add("userFieldJson", userFieldJson)
                .build();
        // The URL is the environment's base URL with CHECK_PATH appended.
        Request request = new Request.Builder().url(EnvironmentPath.getBaseUrl(type) + CHECK_PATH).post(body).build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final HttpInfo info = new HttpInfo(HttpInfo.NET_FAILURE, e.getMessage());
                mHandler.post(() -> listener.onFail(info));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so a failing response's body text also
                // becomes part of the error detail; string() consumes and closes the body.
                final String result = response.body().string();
                if (response.isSuccessful()) {
                    mHandler.post(() -> listener.onSuccess(result));
                } else {
                    // Non-2xx detail is the status code, a space, then the body, e.g. "500 "
                    // followed by the server's text.
                    final HttpInfo info = new HttpInfo(HttpInfo.SERVER_FAILURE, response.code() + " " + result);
                    mHandler.post(() -> listener.onFail(info));
                }
            }
        });
    }

    /**
     * 下载安装包到 dir 目录, 文件名取地址的最后一段; 成功时 retDetail 为文件路径
     */
    public void downloadApk(String url, final String dir, final ProgressCallback callback) {
        client().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                respond(callback, null, new HttpInfo(HttpInfo.NET_FAILURE, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    respond(callback, null, new HttpInfo(HttpInfo.SERVER_FAILURE, response.code() + " " + response.message()));
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    return;
                }
                List<String> segments = call.request().url().pathSegments();
                // The file name is the URL's last path segment, e.g. ".../files/app-2.apk" gives
                // "app-2.apk"; a URL ending in "/" has an empty last segment and falls back to
                // "update.apk".
                String name = segments.get(segments.size() - 1);
                File file = new File(dir, name.isEmpty() ? "update.apk" : name);
                try {
                    // A read or write error ends the download with NET_FAILURE and no success
                    // response.
                    save(response, file, callback);
                } catch (IOException e) {
                    respond(callback, null, new HttpInfo(HttpInfo.NET_FAILURE, e.getMessage()));
                    return;
                }
                // Posted after every progress post, and the Handler runs posts in order, so the
                // final progress always reaches the callback before this.
                respond(callback, file.getAbsolutePath(), new HttpInfo(HttpInfo.SUCCESSFULLY, file.getAbsolutePath()));
            }
        });
    }

    private void save(Response response, File file, final ProgressCallback callback) throws IOException {
        // contentLength is -1 when the server sends no length; percent then stays 0 and done never
        // becomes true.
        final long total = response.body().contentLength();
        long start = SystemClock.elapsedRealtime();
        long saved = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                saved += read;
                // Percent of bytes saved, truncated; e.g. 8192 of 200000 bytes gives 4.
                final int percent = total > 0 ? (int) (saved * 100 / total) : 0;
                final boolean done = saved == total;
                // Progress is posted only when the whole percent changes, so a known-length
                // download posts at most 101 times however many reads it takes.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    // Average bytes per second since start; e.g. 8192 bytes after 4 ms gives
                    // 2048000. Math.max keeps the divisor at least 1 when under a millisecond has
                    // passed.
                    final long speed = saved * 1000 / Math.max(1, SystemClock.elapsedRealtime() - start);
                    mHandler.post(() -> callback.onProgressMain(percent, total, speed, done));
                }
            }
        }
    }

    private void respond(final ProgressCallback callback, final String filePath, final HttpInfo info) {
        // Every final result, success or failure, goes through here, so onResponseMain always runs
        // on the main thread.
        mHandler.post(() -> callback.onResponseMain(filePath, info));
    }
}
