/*
 * Result callback for AppReleaseService.checkUpdate, invoked on the main thread.
 */
package com.iflytek.applib.service;

import com.okhttplib.HttpInfo;

/**
 * 版本检查结果, 在主线程回调
 */
public interface AppReleaseListener {
    void onSuccess(String response);

    void onFail(HttpInfo info);
}
