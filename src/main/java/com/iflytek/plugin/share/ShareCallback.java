package com.iflytek.plugin.share;

/**
 * Share插件回调接口
 */
public interface ShareCallback {
    /**
     * 分享结果返回
     *
     * @param code   返回结果代码
     * @param result 返回的结果信息
     * @param status 回复状态
     */
    void callback(int code, String result, int status);
}
