/*
 * QQ wallet channel: init copies the prepay id, nonce and sign out of the charge's channel result
 * and makes a serial number to use as the session key. pay then posts QQPayRunnable, which
 * receives this object, to the main thread.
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
 * QQ钱包支付：结果由QQPayResultActivity按serialNumber分发
 */
class QQPay implements IPay {

    String serialNumber;
    String prepayId;
    String nonceStr;
    String paySign;
    Context context;

    @Override
    public void init(Activity activity, Charge charge) {
        Map<String, String> result = charge.getChannelResult();
        // 每次请求唯一的流水号
        serialNumber = String.valueOf(System.currentTimeMillis());
        // A key missing from the channel result leaves its field null, and nothing here checks for
        // that.
        prepayId = result.get(PayConstants.PREPAY_ID);
        nonceStr = result.get(PayConstants.NONCE_STR_COPY);
        paySign = result.get(PayConstants.PAY_SIGN);
        context = activity;
    }

    @Override
    public String getPaySession() {
        // This is null until init runs, so init must be called first.
        return serialNumber;
    }

    @Override
    public void pay() {
        UITaskRunner.getHandler().post(new QQPayRunnable(this));
    }
}
