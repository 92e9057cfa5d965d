/*
 * Runs the Alipay payV2 call with the order's paySign. It then posts the returned result map to
 * the UITaskRunner handler, where the alipay dispatcher receives it keyed by that same paySign.
 */
package com.iflytek.drippaysdk.pay.impl;

import com.alipay.sdk.app.PayTask;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.dispatch.PayResultDispatcherFactory;
import com.iflytek.drippaysdk.utils.Logging;
import com.iflytek.drippaysdk.utils.UITaskRunner;

import java.util.Map;

class AliPayRunnable implements Runnable {

    final AliPay pay;

    AliPayRunnable(AliPay pay){
        this.pay = pay;
    }

    @Override
    public void run() {

        Logging.d("AliPay", "pay() start AliPay");

        // payV2 blocks until the payment flow ends, so run() must not be called on the main
        // thread; true asks the SDK to show its loading UI.
        final Map<String, String> payResult = new PayTask(pay.activity).payV2(pay.paySign, true);
        Logging.d("AliPay", "pay() AliPay result = " + payResult);

        UITaskRunner.getHandler().post(new Runnable() {
            @Override
            public void run() {
                PayResultDispatcherFactory.getDispatcher(PayWay.alipay)
                        .dispatch(pay.paySign, payResult);
                Logging.d("AliPay", "pay() AliPay result dispatched");
            }
        });

    }
}
