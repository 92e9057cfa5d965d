package com.iflytek.drippaysdk.constant;

import java.util.HashMap;

/**
 * 用于存储支付方式与字符串的映射
 */
final class PayWayLabels extends HashMap<PayWay, String> {
    /**
     * Filled once at construction. The spaces inside the Alipay and QQ labels are part of the
     * stored text.
     */
    PayWayLabels() {
        put(PayWay.alipay, "  支付宝  ");
        put(PayWay.wxpay, "微信支付");
        put(PayWay.qpay, "QQ 钱 包");
        put(PayWay.unionpay, "银联支付");
    }
}
