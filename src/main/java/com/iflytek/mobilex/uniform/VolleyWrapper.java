/*
 * Sends a JSON POST on OkHttp's background threads and hands the outcome to a listener on the main
 * thread, shaped as Volley-style errors. Each call builds a client from one shared OkHttpClient
 * with its own call timeout, so one request's timeout doesn't change other calls.
 */
package com.iflytek.mobilex.uniform;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON in the background and answers on the main thread
 */
public class VolleyWrapper {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared base client; clients from newBuilder share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface IResponseListener {
        /**
         * The body of a 2xx response
         */
        void onResponse(String response);

        /**
         * {@link TimeoutError}, {@link NoConnectionError}, or a VolleyError for another status
         */
        void onError(VolleyError error);
    }

    public static void post(String url, String json, int timeoutMs, final IResponseListener listener) {
        // Built per call; both callbacks post to it, so the listener never runs on an OkHttp
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
                .newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A timeout arrives as an InterruptedIOException and becomes TimeoutError;
                        // any other IO failure becomes NoConnectionError.
                        final VolleyError error = e instanceof InterruptedIOException ? new TimeoutError(e)
                                : new NoConnectionError(e);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final int code = response.code();
                        // The body is read here, off the main thread, and string() also closes the
                        // response.
                        final String body = response.body().string();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only 2xx counts as success: a 404 reaches onError with text like
                                // HTTP 404 followed by the body.
                                if (code / 100 == 2) {
                                    listener.onResponse(body);
                                } else {
                                    listener.onError(new VolleyError("HTTP " + code + " " + body));
                                }
                            }
                        });
                    }
                });
    }
}
