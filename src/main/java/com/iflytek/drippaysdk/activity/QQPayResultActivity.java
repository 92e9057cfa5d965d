/*
 * Receives the QQ wallet pay callback. The incoming intent is handed to the shared IOpenApi from
 * QQAPI, which reports back through onOpenResponse, and the activity finishes right after the
 * handoff. Only PayResponse objects go on, to the qpay dispatcher, keyed by the response's
 * serialNumber.
 */
package com.iflytek.drippaysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.drippaysdk.apiholder.QQAPI;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.dispatch.PayResultDispatcherFactory;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

/**
 * QQ支付请求成功后的回调
 */
public class QQPayResultActivity extends Activity implements IOpenApiListener {

    private static final String TAG = "QQPayResultActivity";

    /**
     * Set in onCreate and reused by onNewIntent, so onNewIntent relies on onCreate having run for
     * this instance.
     */
    private IOpenApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.d(TAG, "onCreate()");
        api = QQAPI.getApi(this);
        api.handleIntent(getIntent(), this);
        // 设置activity完成
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logging.d(TAG, "onNewIntent()");
        setIntent(intent);
        api.handleIntent(intent, this);
        // 设置activity完成
        finish();
    }

    @Override
    public void onOpenResponse(BaseResponse response) {
        // Other response types are ignored, so no result is dispatched for them.
        if (response instanceof PayResponse) {
            PayResponse payResponse = (PayResponse)response;
            Logging.d(TAG, "onOpenResponse() payResponse = " + payResponse);
            // The dispatcher maps retCode to success, cancel or error and reports it under
            // serialNumber.
            PayResultDispatcherFactory.getDispatcher(PayWay.qpay).dispatch(payResponse.serialNumber, payResponse);
            Logging.d(TAG, "onOpenResponse() payResponse dispatched");
        }
    }
}
