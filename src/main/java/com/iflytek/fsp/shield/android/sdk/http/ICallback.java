/*
 * BaseApp's adapter forwards each call unchanged to ApiCallback, except onSuccess, which passes
 * null as the object.
 */
package com.iflytek.fsp.shield.android.sdk.http;

/**
 * {@link ApiClient}'s callback, in the order of {@link ApiCallback}
 */
public interface ICallback {

    void onDownloadProgress(ApiProgress downloadProgress);

    void onHttpDone();

    void onSuccess(ApiResponse response);

    void onFailed(ApiResponse response);

    void onException(Exception exp);
}
