/*
 * Picks the IPay implementation for a charge's channel, mapping alipay, wxpay, qpay, unionpay and
 * ylsw_app each to one class.
 */
package com.iflytek.drippaysdk.pay.impl;

import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.pay.abs.IPay;

public class PayFactory {

    public static IPay createPay(Charge charge){
        if(charge == null){
            return null;
        }

        PayWay payWay = charge.getChannel();
        IPay iPay = null;
        if(PayWay.alipay == payWay){
            iPay = new AliPay();
        }else if(PayWay.wxpay == payWay){
            iPay = new WXPay();
        }else if(PayWay.qpay == payWay){
            iPay = new QQPay();
        }else if (PayWay.unionpay == payWay){
            iPay = new UNPay();
        }else if (PayWay.ylsw_app == payWay){
            iPay = new YlswPay();
        }

        // Null comes back for a null charge or for any channel not matched above, so callers must
        // check before using it.
        return iPay;
    }
}
