/*
 * Receives WeChat pay results. The incoming intent goes to the shared IWXAPI from WXAPI, which
 * calls back onReq or onResp, and the activity finishes right after. Requests are only logged. A
 * PayResp response is passed to the wxpay dispatcher, which maps its errCode to success, cancel or
 * error.
 */
package com.iflytek.drippaysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.drippaysdk.apiholder.WXAPI;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.dispatch.PayResultDispatcherFactory;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付请求成功后的回调
 */
public class WXPayEntryBaseActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryBaseActivity";

    /**
     * Assigned in onCreate and reused by onNewIntent, which therefore needs onCreate to have run
     * first on this instance.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logging.d(TAG, "onCreate()");
        api = WXAPI.getInstance(this);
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
    public void onReq(BaseReq baseReq) {
        Logging.d(TAG, "onReq() baseReq = " + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logging.d(TAG, "onResp() baseResp = " + baseResp);
        // 判断返回是不是支付类型
        if (baseResp instanceof PayResp) {
            // 微信的支付结果类
            PayResp payResp = (PayResp) baseResp;
            Logging.d(TAG, "onResp() payResp = " + payResp);
            // The response's prepayId serves as the serial number under which DripPayOne reports
            // the result.
            PayResultDispatcherFactory.getDispatcher(PayWay.wxpay).dispatch(payResp.prepayId, payResp);
            Logging.d(TAG, "onResp() payResp dispatched");
        }
    }
}
