/*
 * Lists the server API actions, from ordering, payment confirmation and refunds to contract calls
 * and result notifications.
 */
package com.iflytek.drippaysdk.constant;

/**
 * 接口动作的枚举
 */
public enum ApiAction {

    /** 下单 */
    order_submit,
    /** 验证支付 */
    pay_confirm,
    /** 查询订单 */
    order_query,
    /** 退款 */
    refund,
    /** 支付结果通知接口 */
    pay_result_notify,
    /** 对账文件下载 */
    bill_download,
    /** 协议下单 */
    contract_submit,
    /** 查询协议 */
    contract_query,
    /** 解约 */
    contract_cancel,
    /** 协议结果通知接口 */
    contract_result_notify;

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null. Matching is case-sensitive: "refund" works but "REFUND" does not.
     */
    public static ApiAction fromName(String name) {
        return Enum.valueOf(ApiAction.class, name);
    }

    public static ApiAction[] allActions() {
        // Callers get their own array, so changing it cannot affect the enum.
        return ApiAction.values().clone();
    }
}
