package com.iflytek.drippaysdk.listener;

import com.iflytek.drippaysdk.entities.Charge;

/**
 * 支付结果监听
 */
public interface IPayListener {

    /** 下单结果 */
    void onOrderEvent(boolean success, Charge charge, String msg);

    /** 支付成功 */
    void onSuccess(Charge charge);

    /** 支付取消 */
    void onCancel(Charge charge);

    /** 支付失败 */
    void onError(Charge charge, String msg);
}
