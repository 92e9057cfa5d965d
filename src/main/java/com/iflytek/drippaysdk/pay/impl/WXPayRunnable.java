/*
 * Fills a WeChat PayReq with the app id and partner id from config, plus the prepay id, nonce,
 * sign and timestamp held by WXPay. It then sends the request through the WXAPI holder.
 */
package com.iflytek.drippaysdk.pay.impl;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.apiholder.WXAPI;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mm.opensdk.modelpay.PayReq;

class WXPayRunnable implements Runnable {

    final WXPay pay;

    WXPayRunnable(WXPay pay){
        this.pay = pay;
    }

    @Override
    public void run() {
        Logging.d("WXPay", "pay() start WXPay");
        PayReq request = new PayReq();
        request.appId = DripPayOne.getConfig().getWxAppId();
        request.partnerId = DripPayOne.getConfig().getWxPartnerId();
        request.prepayId = pay.prepayId;
        request.nonceStr = pay.nonceStr;
        request.sign = pay.paySign;
        request.timeStamp = pay.timestamp;
        // packageValue is a fixed constant, not a value taken from the order.
        request.packageValue = PayConstants.WXPAY_SIGN_PREFIX;
        // The boolean returned by sendReq is not checked here.
        WXAPI.getInstance(pay.context).sendReq(request);

    }
}
