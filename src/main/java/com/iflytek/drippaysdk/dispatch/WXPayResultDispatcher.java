/*
 * Maps a WeChat PayResp onto a DripPayOne callback by its errCode. 0 is success and -2 is cancel.
 * Any other code, -1 included, is an error carrying errStr.
 */
package com.iflytek.drippaysdk.dispatch;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.callback.ResultDispatcher;
import com.iflytek.drippaysdk.utils.Logging;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * 微信设置结果数据
 */
class WXPayResultDispatcher implements ResultDispatcher {

    private static final String TAG = "WXPayResultDispatcher";

    @Override
    public void dispatch(String serialNo, Object data) {
        // data must be a PayResp. WXPayEntryBaseActivity passes one, with its prepayId as
        // serialNo.
        PayResp payResp = (PayResp) data;
        // 微信的返回码，0表示成功，-2表示取消
        int errCode = payResp.errCode;
        // 微信返回的错误描述
        String errStr = payResp.errStr;
        Logging.d(TAG, "dispatch() errCode = " + errCode + ", errStr = " + errStr);
        // 设置支付结果数据
        if (errCode == PayConstants.SUCCESS_CODE) {
            DripPayOne.dispatchSuccess(serialNo); // 支付成功
        } else if (errCode == PayConstants.WX_CANCEL_CODE) {
            DripPayOne.dispatchCancel(serialNo); // 支付取消
        } else {
            DripPayOne.dispatchError(serialNo, errStr); // 支付失败
        }
    }
}
