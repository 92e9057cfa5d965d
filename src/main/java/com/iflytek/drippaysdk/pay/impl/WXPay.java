/*
 * WeChat channel: init copies the prepay id, nonce, sign and timestamp from the charge's channel
 * result and keeps the activity as context. The prepay id is the session key that ties the
 * returned result to this payment.
 */
package com.iflytek.drippaysdk.pay.impl;

import android.app.Activity;
import android.content.Context;

import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.pay.abs.IPay;
import com.iflytek.drippaysdk.utils.UITaskRunner;

import java.util.Map;

/**
 * 微信支付：结果由WXPayEntryActivity按prepayId分发
 */
class WXPay implements IPay {

    String prepayId;
    String nonceStr;
    String paySign;
    String timestamp;
    Context context;

    @Override
    public void init(Activity activity, Charge charge) {
        Map<String, String> result = charge.getChannelResult();
        prepayId = result.get(PayConstants.PREPAY_ID);
        nonceStr = result.get(PayConstants.NONCE_STR_COPY);
        paySign = result.get(PayConstants.PAY_SIGN);
        timestamp = result.get(PayConstants.TIMESTAMP);
        context = activity;
    }

    @Override
    public String getPaySession() {
        return prepayId;
    }

    @Override
    public void pay() {
        // WXPayRunnable receives this object and runs on the main thread through UITaskRunner.
        UITaskRunner.getHandler().post(new WXPayRunnable(this));
    }
}
