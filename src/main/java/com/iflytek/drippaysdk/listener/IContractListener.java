package com.iflytek.drippaysdk.listener;

/**
 * 微信签约结果监听
 */
public interface IContractListener {

    /** 协议下单结果，data 为服务端返回内容 */
    void getContratInfoResult(boolean success, String data, String msg);

    /** 打开微信签约页面的结果 */
    void openContractPageResult(boolean success, String msg);
}
