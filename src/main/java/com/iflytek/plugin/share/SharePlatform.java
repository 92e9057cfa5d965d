/*
 * Maps the integer platform code of a share request to the ShareSDK Platform object that performs
 * the share. Codes 1 to 6 each select one target: QQ friend, QZone, Sina Weibo, and WeChat friend,
 * moments or favorites. Any other value, including 0, yields null.
 */
package com.iflytek.plugin.share;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * 分享使用的第三方平台
 */
public class SharePlatform {
    /**
     * qq好友
     */
    public static final int QQ_FRIEND = 1;
    /**
     * qq空间
     */
    public static final int QZONE = 2;
    /**
     * 新浪微博
     */
    public static final int SINA_WEIBO = 3;

    /**
     * 微信好友
     */
    public static final int WECHAT_FRIEND = 4;
    /**
     * 微信朋友圈
     */
    public static final int WECHAT_MOMENT = 5;
    /**
     * 微信收藏
     */
    public static final int WECHAT_FAVORITE = 6;

    /**
     * SharePlugin.shareContent reports a null result as SHARE_PLATFORM_NOT_FOUND. Example: 5
     * returns the platform registered under WechatMoments.NAME, while 7 returns null and the share
     * stops there.
     */
    public static Platform getPlatform(int platformType) {

        Platform platform;
        switch (platformType) {
            case QQ_FRIEND:
                platform = ShareSDK.getPlatform(QQ.NAME);
                break;
            case QZONE:
                platform = ShareSDK.getPlatform(QZone.NAME);
                break;
            case SINA_WEIBO:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                break;
            case WECHAT_FRIEND:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                break;
            case WECHAT_MOMENT:
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                break;
            case WECHAT_FAVORITE:
                platform = ShareSDK.getPlatform(WechatFavorite.NAME);
                break;
            default:
                platform = null;
                break;
        }
        return platform;
    }
}
