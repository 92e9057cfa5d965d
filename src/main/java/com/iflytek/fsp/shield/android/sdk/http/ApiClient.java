/*
 * Sends an ApiRequest through OkHttp asynchronously and reports the outcome to an ICallback on the
 * main thread. api converts and enqueues the request, then reads the response body into memory and
 * posts download progress as it goes. Every outcome posts onHttpDone before any final onSuccess,
 * onFailed or onException. All events go through one main-looper Handler, so they run in the order
 * they were posted. Requests can be cancelled by the tag attached when they were sent.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.fsp.shield.android.sdk.base.ApiClientCreator;
import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;
import com.iflytek.fsp.shield.android.sdk.util.ResponseUtil;
import com.iflytek.fsp.shield.android.sdk.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("All")
public class ApiClient {

    private static final String TAG = ApiClient.class.getName();

    private static final long DEFAULT_CONN_TIMEOUT_MILLIS = 1 * 60 * 1000L;

    private static final long DEFAULT_READ_TIMEOUT_MILLS = 1 * 60 * 1000L;

    private static final long DEFAULT_WRITE_TIMEOUT_MILLS = 1 * 60 * 1000L;

    private Handler mDelivery;

    // okHttpClient
    private OkHttpClient okHttpClient = null;

    public ApiClient() {
        // Bound to the main looper, so every callback runs on the UI thread whichever OkHttp
        // thread posted it.
        mDelivery = new Handler(Looper.getMainLooper());
        // The client comes from ApiClientCreator. setOkHttpClient can replace it, and later api
        // and cancel calls then use the replacement.
        okHttpClient = ApiClientCreator.getOKHttpClient();
    }

    /**
     * API request
     *
     * @param apiRequest
     * @param callback
     */
    public void api(final ApiRequest apiRequest, final ICallback callback,
                    Object tag) {
        // The tag is attached to the OkHttp request so cancelRequestForTag can match it later.
        Request okRequest = RequestUtil.parseToOkRequest(apiRequest, tag);

        okHttpClient.newCall(okRequest).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                // onHttpDone is posted before the exception. When the exception is null, nothing
                // beyond onHttpDone reaches the callback.
                httpDone(apiRequest, callback);
                if (e != null) {
                    exception(apiRequest, callback, e);
                } else {
                    if (!call.isCanceled()) {
                        log("can not cancel request!");
                    }
                }
            }

            public void onResponse(final Call call, Response response)
                    throws IOException {
                byte[] buffer = new byte[1024];
                int len;
                long total = 0;
                boolean chunked = false;
                boolean done = false;
                InputStream input = null;
                ByteArrayOutputStream responseStream = null;

                // Only an exact "chunked" value counts. For a chunked body the length is treated
                // as 0 and no progress is reported.
                String transferEncoding = response.header("Transfer-Encoding");
                if (Util.isNotEmptyString(transferEncoding)) {
                    if (transferEncoding.equals("chunked")) {
                        chunked = true;
                    }
                }

                // For a non-chunked body with no known length this is -1, so progress events carry
                // a max of -1.
                long length = !chunked ? response.body().contentLength() : 0;
                try {
                    // A non-successful response is handed to ResponseUtil without the body being
                    // read here, and goes to onFailed.
                    if (!response.isSuccessful()) {
                        httpDone(apiRequest, callback);
                        done = true;
                        ApiResponse resp = ResponseUtil.parseToApiResponse(response);
                        failed(apiRequest, callback, resp);
                    } else {
                        input = response.body().byteStream();
                        // contentLength() is -1 when the length is unknown
                        responseStream = new ByteArrayOutputStream((int) Math.max(length, 0));
                        // Reads up to 1024 bytes at a time, and each non-chunked read posts the
                        // running total. For example, a 2500-byte body read in full buffers posts
                        // 1024, 2048 and 2500, each against a max of 2500.
                        while ((len = input.read(buffer)) != -1) {
                            responseStream.write(buffer, 0, len);
                            if (!chunked) {
                                total += len;
                                downloadProgress(total, length, callback);
                            }
                        }
                        responseStream.flush();
                        // If the stream ended before the declared length, a final event with total
                        // equal to max is posted so the callback sees completion. An unknown
                        // length of -1 never triggers this, since total is never below it.
                        if (!chunked && total < length) {
                            log("excepted: " + length
                                    + " but only received: " + total);
                            downloadProgress(length, length, callback);
                        }

                        httpDone(apiRequest, callback);
                        // Records that onHttpDone has been posted. The catch block checks this so
                        // the callback never receives it twice.
                        done = true;
                        ApiResponse resp = ResponseUtil.parseToApiResponse(
                                response, responseStream.toByteArray());
                        success(apiRequest, callback, resp);
                    }
                } catch (Exception e) {
                    // An exception after httpDone was posted, e.g. in parsing, delivers onHttpDone
                    // and then onException; one before it, e.g. while reading the body, posts
                    // onHttpDone first.
                    if (!done) {
                        httpDone(apiRequest, callback);
                    }
                    exception(apiRequest, callback, e);
                } finally {
                    // Runs on every path. input and responseStream are still null for a
                    // non-successful response, which closeQuietly is given as is.
                    response.body().close();
                    Util.closeQuietly(input);
                    Util.closeQuietly(responseStream);
                }
            }
        });
    }

    /**
     * cancel request with tag
     *
     * @param tag
     */
    public void cancelRequestForTag(Object tag) {
        // Queued and running calls are scanned separately, and each matching call is cancelled. A
        // null tag throws here, because equals is called on it.
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                log("cancel queued call tag =" + tag);
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
                log("cancel running call tag =" + tag);
            }
        }
    }

    /**
     * Each event is a new ApiProgress posted to the main thread, so its values are fixed at the
     * time of posting.
     */
    private void downloadProgress(final long total, final long max,
                                  final ICallback callback) {
        final ApiProgress apiProgress = new ApiProgress(total, max);
        mDelivery.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    log("do downloadProgress");
                    callback.onDownloadProgress(apiProgress);
                }
            }
        });
    }

    /**
     * The callback null check runs on the main thread. With a null callback, every event here and
     * in the sibling methods is posted but does nothing.
     */
    private void httpDone(final ApiRequest apiRequest, final ICallback callback) {
        mDelivery.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    log("do onHttpDone");
                    callback.onHttpDone();
                }
            }
        });
    }

    private void success(final ApiRequest apiRequest, final ICallback callback,
                         final ApiResponse apiResponse) {
        mDelivery.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    log("do onSuccess");
                    callback.onSuccess(apiResponse);
                }
            }
        });
    }

    private void failed(final ApiRequest apiRequest, final ICallback callback,
                        final ApiResponse apiResponse) {
        mDelivery.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    log("do onFailed");
                    callback.onFailed(apiResponse);
                }
            }
        });
    }

    private void exception(final ApiRequest apiRequest,
                           final ICallback callback, final Exception exception) {
        mDelivery.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    log("do onException");
                    callback.onException(exception);
                }
            }
        });
    }

    /**
     * Logs under this class's fully qualified name, whatever Logging's debug switch is set to.
     */
    private void log(String message) {
        Log.d(TAG, message);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Affects only calls made afterwards. Calls already enqueued stay on the old client, and
     * cancelRequestForTag no longer sees them.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }
}
