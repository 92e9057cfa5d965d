/*
 * Holds a share request as SharePlugin.shareContent maps it from the JavaScript parameters: a
 * SharePlatform code selecting one platform, and the content to share.
 */
package com.iflytek.plugin.share;

public class ShareRequest {
    /**
     * 第三方平台，只选择一个生效
     */
    private int platform;
    /**
     * 分享内容
     */
    private ShareParams shareParams;

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public ShareParams getShareParams() {
        return shareParams;
    }

    public void setShareParams(ShareParams shareParams) {
        this.shareParams = shareParams;
    }
}
