/*
 * Holds the string keys, result codes and labels shared by the pay channels. These cover intent
 * and request keys, the Alipay result map keys and codes, the QQ and WeChat integer return codes,
 * the UnionPay result strings, and the PayWay display-label map.
 */
package com.iflytek.drippaysdk.constant;

import java.util.Map;

/**
 * SDK使用的常量
 */
public class PayConstants {
    /**
     * 渠道键值
     **/
    public static final String CHANNEL = "channel";
    /**
     * 渠道返回结果键值
     **/
    public static final String CHANNEL_RESULT = "channel_result";
    public static final String APP_ID = "appid";
    public static final String NONCE_STR = "nonce_str";
    public static final String SIGN = "sign";
    public static final String LAYOUT = "layout";
    public static final String ANIM = "anim";
    public static final String DRAWABLE = "drawable";
    public static final String ID_TYPE = "id";
    public static final String PAY_SIGN = "pay_sign";
    public static final String PREPAY_ID = "prepay_id";
    /**
     * Same value as NONCE_STR, so both constants name one key.
     */
    public static final String NONCE_STR_COPY = "nonce_str";
    public static final String TIMESTAMP = "timestamp";
    /**
     * 银联参数
     **/
    public static final String TN = "tn";
    public static final String APP_PAY_REQUEST = "appPayRequest";
    public static final String MSG_TYPE = "msg_type";
    /** 支付宝支付接口中返回的参数键 */
    public static final String RESULT_STATUS = "resultStatus";
    public static final String MEMO = "memo";
    public static final String RESULT = "result";
    /** 支付宝支付接口中返回的参数值 */
    public static final String ALIPAY_SUCCESS_CODE = "9000";
    public static final String ALIPAY_CANCEL_CODE = "6001";
    /** QQ与微信支付回调结果的成功与取消的状态码 */
    public static final int SUCCESS_CODE = 0;
    public static final int CANCEL_CODE = -1;
    public static final int QQ_SUCCESS_CODE = 0;
    public static final int WX_CANCEL_CODE = -2;
    /** 银联支付中的参数值 */
    public static final String PAY_RESULT_EXTRA = "pay_result";
    /**
     * UnionPayResultDispatcher compares the pay_result extra against these three strings.
     * UNPayResultActivity substitutes RESULT_CANCEL when no data comes back.
     */
    public static final String RESULT_SUCCESS="success";
    public static final String RESULT_FAIL="fail";
    public static final String RESULT_CANCEL="cancel";
    /** 支付宝 App 对应的包名 */
    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    /** 微信支付使用的签名值 */
    public static final String WXPAY_SIGN_PREFIX = "Sign=WXPay";
    /** 哈希消息认证码计算方法的名称 */
    public static final String HMAC_SHA1 = "HMAC-SHA1";
    public static final boolean ENABLED = true;
    public static final String CHANNEL_CODE_01 = "01";
    public static final String CHANNEL_CODE_00 = "00";
    /**
     * 支付方式与对应的显示名称
     **/
    public static final Map<PayWay, String> PAY_WAY_LABELS = new PayWayLabels();
}
