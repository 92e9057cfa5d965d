package cn.sharesdk.framework;

import java.util.Arrays;
import java.util.List;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Stand-in for ShareSDK: the known platforms by name, each answering not authorised.
 */
public class ShareSDK {

    private static final List<String> PLATFORMS = Arrays.asList(QQ.NAME, QZone.NAME, SinaWeibo.NAME, Wechat.NAME,
            WechatMoments.NAME, WechatFavorite.NAME);

    /**
     * @return the platform, or null for an unknown name
     */
    public static Platform getPlatform(String name) {
        return PLATFORMS.contains(name) ? new Platform(name) : null;
    }
}
