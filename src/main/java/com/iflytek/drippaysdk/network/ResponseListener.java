/*
 * Both callbacks receive the OsspRequest they belong to, so one listener can tell several requests
 * apart.
 */
package com.iflytek.drippaysdk.network;

/**
 * 网络请求结果回调
 */
public interface ResponseListener {

    void onResponse(OsspRequest request, String response);

    void onErrorResponse(OsspRequest request, String response);
}
