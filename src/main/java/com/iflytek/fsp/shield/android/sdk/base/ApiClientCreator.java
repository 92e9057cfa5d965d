/*
 * Each call builds a new OkHttpClient with 60-second connect, read and write timeouts. A caller
 * that wants one shared connection pool must keep the returned instance.
 */
package com.iflytek.fsp.shield.android.sdk.base;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The gateway's default HTTP client
 */
public class ApiClientCreator {

    public static OkHttpClient getOKHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
