package com.iflytek.drippaysdk.callback;

/**
 * 分发结果数据
 */
public interface ResultDispatcher {
    /**
     * 分发结果数据
     *
     * @param serialNo 支付流水号
     * @param data     结果数据
     */
    void dispatch(String serialNo, Object data);
}
