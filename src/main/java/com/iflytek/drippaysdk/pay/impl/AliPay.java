/*
 * Alipay channel: init keeps the activity and the pay sign, and the pay sign also serves as the
 * session key that matches the result to this payment.
 */
package com.iflytek.drippaysdk.pay.impl;

import android.app.Activity;

import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.pay.abs.IPay;
import com.iflytek.drippaysdk.utils.BackTaskRunner;

/**
 * 支付宝支付：payV2会阻塞，在后台线程调起
 */
class AliPay implements IPay {

    Activity activity;
    String paySign;

    @Override
    public void init(Activity activity, Charge charge) {
        this.activity = activity;
        paySign = charge.getChannelResult().get(PayConstants.PAY_SIGN);
    }

    @Override
    public String getPaySession() {
        return paySign;
    }

    @Override
    public void pay() {
        // Runs on BackTaskRunner's single thread, so successive payments run one after another.
        BackTaskRunner.getHandler().post(new AliPayRunnable(this));
    }
}
