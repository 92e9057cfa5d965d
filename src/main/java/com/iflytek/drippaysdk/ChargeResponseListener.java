/*
 * Turns the server's reply to an order request into a payment. onResponse parses the body into a
 * Charge and passes it, with the stored activity and listener, to DripPayOne.createPayment. A null
 * charge, a thrown DripPayException or a request error each reach the caller as
 * onOrderEvent(false, null, message).
 */
package com.iflytek.drippaysdk;

import android.app.Activity;

import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.exception.DripPayException;
import com.iflytek.drippaysdk.listener.IPayListener;
import com.iflytek.drippaysdk.network.OsspRequest;
import com.iflytek.drippaysdk.network.ResponseListener;

final class ChargeResponseListener implements ResponseListener {

    final IPayListener payListener;
    final Activity activity;

    ChargeResponseListener(IPayListener listener, Activity activity) {
        payListener = listener;
        this.activity = activity;
    }

    @Override
    public void onResponse(OsspRequest request, String response) {
        // Exceptions from both parsing and createPayment land in this catch, for example an
        // unsupported channel, so the caller sees one failed order event with an empty message.
        try {
            Charge charge = Charge.from(response);
            if (charge == null) {
                if (payListener != null)
                    payListener.onOrderEvent(false,null,"");
                return;
            }
            // 生成charge对象，开始进行支付操作
            DripPayOne.createPayment(activity, charge, payListener);
        } catch (DripPayException e) {
            e.printStackTrace();
            if (payListener != null)
                payListener.onOrderEvent(false,null,"");
        }
    }

    @Override
    public void onErrorResponse(OsspRequest request, String response) {
        // The server's error text is passed on as the message, unlike the parse failures above,
        // which send an empty string.
        if (payListener != null) {
            // 请求出错，通知订单生成失败
            payListener.onOrderEvent(false,null, response);
        }

    }
}
