/*
 * Builds the JSON body of a contract (signing) order. The caller supplies only a channel and a
 * nonce; build() reads the app id, sign, user id, plan id, display account and notify URL from
 * DripPayOne's config at that moment. The Builder checks its inputs, fills a fresh JSONObject and
 * wraps it, and toJson returns that same object rather than a copy.
 */
package com.iflytek.drippaysdk.entities;

import android.text.TextUtils;

import com.iflytek.drippaysdk.DripPayConfig;
import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.exception.DripPayException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议（签约）下单请求，签约参数取自SDK配置
 */
public class ContractSubmit {

    private final JSONObject json;

    private ContractSubmit(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    public static class Builder {

        private PayWay channel;
        private String nonce_str;

        public void setChannel(PayWay channel) {
            this.channel = channel;
        }

        public void setNonce_str(String nonce_str) {
            this.nonce_str = nonce_str;
        }

        public ContractSubmit build() throws DripPayException, JSONException {
            // A channel and a non-empty nonce are both required; null and "" both fail here,
            // before the config is read.
            if (channel == null || TextUtils.isEmpty(nonce_str)) {
                throw new DripPayException("contract params not enough");
            }
            DripPayConfig config = DripPayOne.getConfig();
            JSONObject json = new JSONObject();
            json.put(PayConstants.APP_ID, config.getOsspAppid());
            json.put(PayConstants.SIGN, config.getSign());
            json.put(PayConstants.NONCE_STR, nonce_str);
            json.put(PayConstants.CHANNEL, channel.toString());
            // With org.json, putting a null value removes the key, so any config field that is
            // unset is left out of the body.
            json.put("userid", config.getUserid());
            json.put("planid", config.getPlanid());
            json.put("contract_display_account", config.getContract_display_account());
            json.put("notify_url", config.getNotify_url());
            return new ContractSubmit(json);
        }
    }
}
