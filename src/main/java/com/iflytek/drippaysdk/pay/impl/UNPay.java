/*
 * UnionPay channel: init takes the transaction number from the charge, and that number also serves
 * as the session key.
 */
package com.iflytek.drippaysdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.activity.UNPayResultActivity;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.pay.abs.IPay;

/**
 * 银联支付：由UNPayResultActivity调起，结果按tn分发
 */
class UNPay implements IPay {

    Activity activity;
    String tn;

    @Override
    public void init(Activity activity, Charge charge) {
        this.activity = activity;
        tn = charge.getChannelResult().get(PayConstants.TN);
    }

    @Override
    public String getPaySession() {
        return tn;
    }

    @Override
    public void pay() {
        // Starts UNPayResultActivity from the stored activity, passing the tn and the mode read
        // from DripPayOne's config at call time; unlike the other channels, nothing is posted to a
        // handler.
        activity.startActivity(new Intent(activity, UNPayResultActivity.class)
                .putExtra(PayConstants.TN, tn)
                .putExtra("payMode", DripPayOne.getConfig().getUnPayMode()));
    }
}
