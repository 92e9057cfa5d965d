/*
 * Converts between ShareSDK platform names and the small integer codes the JavaScript side uses
 * for third-party login, in both directions. Codes run 0 to 2 and differ from SharePlatform's
 * numbering, so the two tables cannot be swapped. Unknown input gives -1 from getPlatformType and
 * null from getPlatform.
 */
package com.iflytek.plugin.share;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class LoginPlatform {
    public static final int UNKNOWN_PLATFORM = -1;
    public static final int QQ_PLATFORM = 0;
    public static final int WECHAT_PLATFORM = 1;
    public static final int SINA_WEIBO_PLATFORM = 2;

    public static int getPlatformType(String platformName) {
        if (QQ.NAME.equals(platformName)) {
            return QQ_PLATFORM;
        } else if (Wechat.NAME.equals(platformName)) {
            return WECHAT_PLATFORM;
        } else if (SinaWeibo.NAME.equals(platformName)) {
            return SINA_WEIBO_PLATFORM;
        } else {
            return UNKNOWN_PLATFORM;
        }
    }

    /**
     * SharePlugin.thirdpartyLogin reports the null default as LOGIN_PLATFORM_NOT_FOUND.
     */
    public static Platform getPlatform(int platform) {
        switch (platform) {
            case QQ_PLATFORM:
                return ShareSDK.getPlatform(QQ.NAME);
            case WECHAT_PLATFORM:
                return ShareSDK.getPlatform(Wechat.NAME);
            case SINA_WEIBO_PLATFORM:
                return ShareSDK.getPlatform(SinaWeibo.NAME);
            default:
                return null;
        }
    }
}
