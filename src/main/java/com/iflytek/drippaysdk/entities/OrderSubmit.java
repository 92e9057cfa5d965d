/*
 * Builds the JSON body of a payment order. The Builder's setters collect the order fields; build()
 * checks the required ones, adds the app id and sign from DripPayOne's config, and returns an
 * OrderSubmit wrapping the new JSONObject, which toJson returns as the same instance.
 */
package com.iflytek.drippaysdk.entities;

import android.text.TextUtils;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.exception.DripPayException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下单请求，appid与sign取自SDK配置
 */
public class OrderSubmit {

    private final JSONObject json;

    private OrderSubmit(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    /**
     * The setters return void, so calls cannot be chained. One Builder can be built more than
     * once, and each build reads the config again.
     */
    public static class Builder {

        private String nonce_str;
        private String order_no;
        private int amount;
        private String subject;
        private String body;
        private PayWay channel;
        private String notify_url;
        private int price;
        private int quantity;
        private String channel_extra;

        public void setNonce_str(String nonce_str) {
            this.nonce_str = nonce_str;
        }

        public void setOrder_no(String order_no) {
            this.order_no = order_no;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setChannel(PayWay channel) {
            this.channel = channel;
        }

        public void setNotfy_url(String notify_url) {
            this.notify_url = notify_url;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public void setChannel_extra(String channel_extra) {
            this.channel_extra = channel_extra;
        }

        public OrderSubmit build() throws DripPayException, JSONException {
            // Only the nonce, order number and channel are checked, so amount, price and quantity
            // may stay 0.
            if (TextUtils.isEmpty(nonce_str) || TextUtils.isEmpty(order_no) || channel == null) {
                throw new DripPayException("order params not enough");
            }
            JSONObject json = new JSONObject();
            // getConfig() is called once per field, and a config with no app id leaves that key
            // out.
            json.put(PayConstants.APP_ID, DripPayOne.getConfig().getOsspAppid());
            json.put(PayConstants.SIGN, DripPayOne.getConfig().getSign());
            json.put(PayConstants.NONCE_STR, nonce_str);
            json.put("order_no", order_no);
            // The int fields are always written, so an amount that was never set goes out as 0
            // instead of being omitted.
            json.put("amount", amount);
            // A null string, such as an unset subject, removes its key under org.json, so it is
            // left out of the body.
            json.put("subject", subject);
            json.put("body", body);
            json.put(PayConstants.CHANNEL, channel.toString());
            json.put("notify_url", notify_url);
            json.put("price", price);
            json.put("quantity", quantity);
            json.put("channel_extra", channel_extra);
            return new OrderSubmit(json);
        }
    }
}
