/*
 * Through BaseApp.asyncInvoke, the obj passed to onSuccess is always null, so the body has to be
 * read from the ApiResponse.
 */
package com.iflytek.fsp.shield.android.sdk.http;

/**
 * The outcome of a gateway request, on the main thread: progress, then onHttpDone, then one of
 * onSuccess (2xx), onFailed (another status) or onException (no response)
 */
public interface ApiCallback<T> {

    void onDownloadProgress(ApiProgress downloadProgress);

    void onSuccess(ApiResponse response, T obj);

    void onFailed(ApiResponse response);

    void onException(Exception exp);

    void onHttpDone();
}
