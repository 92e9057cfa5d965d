/*
 * Builds a Charge from JSON: the payment channel, a nonce, and the channel's parameters as
 * strings. checkParams then reports whether every field the chosen channel needs is present and
 * non-empty. from returns null only when the JSON can't be parsed; missing keys just leave fields
 * null, and checkParams reports those as false.
 */
package com.iflytek.drippaysdk.entities;

import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 支付凭证：下单接口返回的渠道与渠道参数
 */
public class Charge {

    private PayWay channel;
    private String nonceStr;
    private Map<String, String> channelResult;

    /**
     * 解析支付凭证，无法解析时返回null
     */
    public static Charge from(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            Charge charge = new Charge();
            // A missing channel key passes null to PayWay.parser.
            charge.channel = PayWay.parser(obj.optString(PayConstants.CHANNEL, null));
            charge.nonceStr = obj.optString(PayConstants.NONCE_STR, null);
            JSONObject result = obj.optJSONObject(PayConstants.CHANNEL_RESULT);
            // Without a CHANNEL_RESULT object, channelResult stays null and checkParams returns
            // false.
            if (result != null) {
                charge.channelResult = new HashMap<String, String>();
                Iterator<String> keys = result.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and booleans into text, so a value such as a numeric
                    // timestamp is stored as a string.
                    charge.channelResult.put(key, result.getString(key));
                }
            }
            return charge;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 渠道已知，且该渠道调起支付所需的参数都不为空
     */
    public boolean checkParams() {
        if (channel == null || channelResult == null) {
            return false;
        }
        String[] keys;
        // Each channel lists the channelResult keys it needs; e.g. wxpay with an empty TIMESTAMP
        // fails even when the other three are set, and channels not listed need only PAY_SIGN.
        switch (channel) {
            case wxpay:
                keys = new String[]{PayConstants.PREPAY_ID, PayConstants.NONCE_STR_COPY, PayConstants.PAY_SIGN, PayConstants.TIMESTAMP};
                break;
            case qpay:
                keys = new String[]{PayConstants.PREPAY_ID, PayConstants.NONCE_STR_COPY, PayConstants.PAY_SIGN};
                break;
            case unionpay:
                keys = new String[]{PayConstants.TN};
                break;
            case ylsw_app:
                // ylsw_app also needs the top-level nonceStr, not just a channelResult key.
                if (nonceStr == null || nonceStr.isEmpty()) {
                    return false;
                }
                keys = new String[]{PayConstants.APP_PAY_REQUEST};
                break;
            default:
                keys = new String[]{PayConstants.PAY_SIGN};
        }
        for (String key : keys) {
            String value = channelResult.get(key);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public PayWay getChannel() {
        return channel;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    /**
     * Returns the map itself, or null when the JSON had no channel result object.
     */
    public Map<String, String> getChannelResult() {
        return channelResult;
    }
}
