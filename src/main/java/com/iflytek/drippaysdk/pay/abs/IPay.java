package com.iflytek.drippaysdk.pay.abs;

import android.app.Activity;

import com.iflytek.drippaysdk.entities.Charge;

/**
 * 各渠道支付
 */
public interface IPay {

    /** 从支付凭证中取出渠道参数 */
    void init(Activity activity, Charge charge);

    /** 支付会话标识，渠道返回结果时用它找回支付 */
    String getPaySession();

    /** 调起渠道支付 */
    void pay();
}
