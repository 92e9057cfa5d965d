/*
 * Maps a QQ wallet PayResponse onto a DripPayOne callback by its retCode. 0 is success, -1 is
 * cancel, and every other code is an error reported with retMsg.
 */
package com.iflytek.drippaysdk.dispatch;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.callback.ResultDispatcher;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

/**
 * QQ支付设置结果数据
 */
class QQPayResultDispatcher implements ResultDispatcher {

    private static final String TAG = "QQPayResultDispatcher";

    @Override
    public void dispatch(String serialNo, Object data) {
        // data must be a PayResponse. The QQ result activity passes one, along with its
        // serialNumber as serialNo.
        PayResponse payResponse = (PayResponse) data;
        // 服务端返回码，0表示成功，-1表示取消
        int retCode = payResponse.retCode;
        // 服务端返回描述
        String retMsg = payResponse.retMsg;
        Logging.d(TAG, "dispatch() retCode = " + retCode + ", retMsg = " + retMsg);
        // 设置支付结果数据
        if (retCode == PayConstants.QQ_SUCCESS_CODE) {
            DripPayOne.dispatchSuccess(serialNo); // 支付成功
        } else if (retCode == PayConstants.CANCEL_CODE) {
            DripPayOne.dispatchCancel(serialNo); // 支付取消
        } else {
            // For example, a retCode of -2 is not the cancel code here, so it lands in this error
            // branch.
            DripPayOne.dispatchError(serialNo, retMsg); // 支付失败
        }
    }

}
