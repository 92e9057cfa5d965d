/*
 * Builds a QQ wallet PayApi request from the app config and the order fields held by QQPay. It
 * sends the request through the QQAPI holder only if checkParams accepts it.
 */
package com.iflytek.drippaysdk.pay.impl;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.apiholder.QQAPI;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

class QQPayRunnable implements Runnable {

    final QQPay pay;

    QQPayRunnable(QQPay pay){
        this.pay = pay;
    }

    @Override
    public void run() {

        Logging.d("QQPay", "pay() start QQPay");
        PayApi api = new PayApi();
        api.appId = DripPayOne.getConfig().getQqAppId();
        api.serialNumber = pay.serialNumber;
        api.callbackScheme = DripPayOne.getConfig().getQqCallbackScheme();
        api.tokenId = pay.prepayId;
        api.nonce = pay.nonceStr;
        // The timestamp is taken at call time in whole seconds, so 5999 ms becomes 5.
        api.timeStamp = System.currentTimeMillis() / 1000L;
        api.bargainorId = DripPayOne.getConfig().getQqBargainerId();
        api.sig = pay.paySign;
        api.sigType = PayConstants.HMAC_SHA1;
        if(api.checkParams()){
            QQAPI.getApi(pay.context).execApi(api);
        }else{
            // A failed check is only logged; nothing is sent or dispatched on this path.
            Logging.d("QQPay", "pay() pay params check failed");
        }
    }
}
