/*
 * Picks the result dispatcher for a PayWay, creating a new stateless instance on each call.
 */
package com.iflytek.drippaysdk.dispatch;

import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.callback.ResultDispatcher;

/**
 * 获取分发器的工厂类
 */
public class PayResultDispatcherFactory {

    /**
     * 获取对应的分发器
     *
     * @param payWay 支付方式
     * @return 返回分发结果数据的分发器
     */
    public static ResultDispatcher getDispatcher(PayWay payWay) {
        if (PayWay.alipay == payWay) {
            return new AlipayResultDispatcher();
        } else if (PayWay.wxpay == payWay) {
            return new WXPayResultDispatcher();
        } else if (PayWay.qpay == payWay) {
            return new QQPayResultDispatcher();
        }else if(PayWay.unionpay == payWay){
            return new UnionPayResultDispatcher();
        }else if(PayWay.ylsw_app == payWay){
            return new YlswResultDispatcher();
        }
        // Reached only for a null payWay, since all five constants are handled above. A caller
        // that chains dispatch on the result would then throw NullPointerException.
        return null;
    }
}
