package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask: there is no Alipay here, so every payment ends as
 * cancelled by the user (resultStatus 6001) and nothing is paid.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Both arguments are ignored; Alipay's payV2 pays the given order.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
