/*
 * Enumerates the supported payment channels. parser and toString convert between each constant and
 * its lower-case name.
 */
package com.iflytek.drippaysdk.constant;

import com.iflytek.drippaysdk.utils.Logging;

/**
 * 支付方式的枚举
 */
public enum PayWay {
    alipay, wxpay, qpay, unionpay, ylsw_app;

    /**
     * 将字符串转换成支付方式枚举,转换规则为PayWay的toString的逆过程
     */
    public static PayWay parser(String payWay) {
        // Null input and unknown names both yield null rather than an exception. Matching is
        // case-sensitive, so "WXPAY" gives null.
        if (payWay == null) {
            Logging.d("PayWay", "parser an empty String to PayWay");
            return null;
        }
        switch (payWay) {
            case "alipay":
                return PayWay.alipay;
            case "wxpay":
                return PayWay.wxpay;
            case "qpay":
                return PayWay.qpay;
            case "unionpay":
                return PayWay.unionpay;
            case "ylsw_app":
                return PayWay.ylsw_app;
            default:
                Logging.d("PayWay", "parser a wrong String to PayWay");
                return null;
        }
    }

    /**
     * Returns the same text as the constant's name, so parser(p.toString()) gives back p for every
     * constant. Because all five constants have a case, the default branch is never reached.
     */
    @Override
    public String toString() {
        switch (this) {
            case alipay:
                return "alipay";
            case wxpay:
                return "wxpay";
            case qpay:
                return "qpay";
            case unionpay:
                return "unionpay";
            case ylsw_app:
                return "ylsw_app";
            default:
                return null;
        }
    }

}
