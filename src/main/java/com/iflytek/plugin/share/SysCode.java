package com.iflytek.plugin.share;

/**
 * 业务返回码
 */
public class SysCode {
    /** 分享至第三方平台未找到 */
    public static final int SHARE_PLATFORM_NOT_FOUND = 50005;
    /** 第三方平台登录失败 */
    public static final int PLATFORM_LOGIN_FAIL = 70049;
    /** 第三方平台分享失败 */
    public static final int PLATFORM_SHARE_FAIL = 70022;
    /** 第三方平台登录未找到 */
    public static final int LOGIN_PLATFORM_NOT_FOUND = 50008;
}
