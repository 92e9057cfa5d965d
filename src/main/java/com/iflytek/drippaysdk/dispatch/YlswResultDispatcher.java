/*
 * Maps a result pair of code and message onto a DripPayOne callback. Code "0000" is success and
 * "1000" is cancel. Anything else, null included, is an error carrying the message.
 */
package com.iflytek.drippaysdk.dispatch;

import android.util.Pair;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.callback.ResultDispatcher;

public class YlswResultDispatcher implements ResultDispatcher {
    @Override
    @SuppressWarnings("unchecked")
    public void dispatch(String serialNo, Object data) {
        // data must be an android.util.Pair, with first holding the result code and second the
        // message.
        Pair<String, String> payResult = (Pair<String, String>)data;
        String resultCode = payResult.first;
        String result = payResult.second;
        // 设置支付结果数据
        if ("0000".equals(resultCode)) {
            DripPayOne.dispatchSuccess(serialNo);
        } else if ("1000".equals(resultCode)) {
            DripPayOne.dispatchCancel(serialNo);
        }else {
            DripPayOne.dispatchError(serialNo, result);
        }
    }
}
