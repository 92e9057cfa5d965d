/*
 * Turns an Alipay result map into a DripPayOne callback. Status 9000 reports success and 6001
 * reports cancel. Any other status, including a missing one, reports an error with the memo text.
 */
package com.iflytek.drippaysdk.dispatch;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.callback.ResultDispatcher;
import com.iflytek.drippaysdk.utils.Logging;

import java.util.Map;

/**
 * 支付宝设置结果数据
 */
class AlipayResultDispatcher implements ResultDispatcher {

    private static final String TAG = "AlipayResultDispatcher";

    @Override
    @SuppressWarnings("unchecked")
    public void dispatch(String serialNo, Object data) {
        // data must be a Map; any other type throws ClassCastException here.
        Map<String, String> result = (Map<String, String>) data;
        String resultStatus = result.get(PayConstants.RESULT_STATUS);
        String memo = result.get(PayConstants.MEMO);
        String resultValue = result.get(PayConstants.RESULT);
        Logging.d(TAG, "dispatch() resultStatus = " + resultStatus + ", memo = " + memo + ", result = " + resultValue);
        // 设置支付结果数据
        if (PayConstants.ALIPAY_SUCCESS_CODE.equals(resultStatus)) {
            DripPayOne.dispatchSuccess(serialNo); // 支付成功
        } else if (PayConstants.ALIPAY_CANCEL_CODE.equals(resultStatus)) {
            DripPayOne.dispatchCancel(serialNo); // 支付取消
        } else {
            DripPayOne.dispatchError(serialNo, memo); // 支付失败
        }
    }

}
