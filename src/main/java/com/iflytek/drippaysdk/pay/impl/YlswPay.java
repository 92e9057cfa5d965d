/*
 * Pays through the unify pay plugin for a ylsw_app charge. init() must run before pay(), because
 * it stores the nonce, the pay data and the activity, and maps the charge's message type to a
 * channel code. pay() builds the request on the UITaskRunner handler, registers a listener and
 * sends the request. The plugin's code and message come back as a Pair, which is dispatched to the
 * ylsw_app dispatcher keyed by the nonce; getPaySession also returns that nonce.
 */
package com.iflytek.drippaysdk.pay.impl;

import android.app.Activity;
import android.util.Pair;

import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.dispatch.PayResultDispatcherFactory;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.pay.abs.IPay;
import com.iflytek.drippaysdk.utils.Logging;
import com.iflytek.drippaysdk.utils.UITaskRunner;

import java.util.Map;

public class YlswPay implements IPay {

    String nonceStr;
    String payData;
    String payChannel;
    Activity activity;

    @Override
    public void init(Activity activity, Charge charge) {
        nonceStr = charge.getNonceStr();
        Map<String, String> payParam = charge.getChannelResult();
        // The channel result map must be non-null, since get is called on it directly.
        payData = payParam.get(PayConstants.APP_PAY_REQUEST);

        // A message type equal to the string form of PayWay.alipay gives "02", wxpay gives "01"
        // and unionpay gives "03". Any other value leaves payChannel unchanged, which is null on a
        // fresh instance.
        if(PayWay.alipay.toString().equals(payParam.get(PayConstants.MSG_TYPE))){
            payChannel = "02";
        }else if(PayWay.wxpay.toString().equals(payParam.get(PayConstants.MSG_TYPE))){
            payChannel = "01";
        }else if(PayWay.unionpay.toString().equals(payParam.get(PayConstants.MSG_TYPE))){
            payChannel = "03";
        }


        this.activity = activity;
    }

    @Override
    public String getPaySession() {
        return nonceStr;
    }

    @Override
    public void pay() {

        // All plugin work happens inside this posted runnable, so it runs on the handler's thread
        // after pay() has returned.
        UITaskRunner.getHandler().post(new Runnable() {
            @Override
            public void run() {

                UnifyPayRequest payRequest = new UnifyPayRequest();
                payRequest.payData = payData;
                payRequest.payChannel = payChannel;

                UnifyPayListener listener = new UnifyPayListener() {
                    @Override
                    public void onResult(String code, String msg) {
                        Pair<String, String> payResult = new Pair<>(code, msg);
                        PayResultDispatcherFactory.getDispatcher(PayWay.ylsw_app).dispatch(nonceStr, payResult);
                    }
                };

                UnifyPayPlugin payPlugin = UnifyPayPlugin.getInstance(activity);
                // The listener is set before sendPayRequest so that this request's result has a
                // receiver.
                payPlugin.setListener(listener);
                payPlugin.sendPayRequest(payRequest);
                Logging.d("ylswpay", "start ylswpay");
            }
        });

    }
}
