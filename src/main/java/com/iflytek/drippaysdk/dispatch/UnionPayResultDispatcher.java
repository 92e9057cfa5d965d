/*
 * Maps the UnionPay result string to a DripPayOne callback. success, cancel and fail each have a
 * branch, and fail passes the string itself as the error message.
 */
package com.iflytek.drippaysdk.dispatch;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.callback.ResultDispatcher;
import com.iflytek.drippaysdk.utils.Logging;

/**
 * 银联设置结果数据
 */
public class UnionPayResultDispatcher implements ResultDispatcher {
    private static final String TAG = "UNPayResultDispatcher";

    @Override
    public void dispatch(String serialNo, Object data) {
        Logging.d(TAG, "dispatch: " + data);
        // 设置支付结果数据
        String payResult = (String)data;
        // payResult must not be null, because equals is called on it. A value outside the three
        // known strings triggers no callback.
        if (payResult.equals(PayConstants.RESULT_SUCCESS)) {
            DripPayOne.dispatchSuccess(serialNo);
        } else if (payResult.equals(PayConstants.RESULT_CANCEL)) {
            DripPayOne.dispatchCancel(serialNo);
        }else if(payResult.equals(PayConstants.RESULT_FAIL)){
            DripPayOne.dispatchError(serialNo, payResult);
        }
    }
}
