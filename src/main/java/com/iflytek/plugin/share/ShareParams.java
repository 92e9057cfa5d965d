/*
 * Holds what the page asks to share: title, text, type, links, site name and site URL, music URL,
 * and local file or image paths. The fields have getters only, and ShareType maps shareType to the
 * share SDK's constant.
 */
package com.iflytek.plugin.share;

/**
 * 分享内容 of the page's request
 */
public class ShareParams {

    private String shareTitle;
    private String shareText;
    // text, image, webpage, music, video or file
    private String shareType;
    private String shareUrl;
    private String shareTitleUrl;
    private String shareSite;
    private String shareSiteUrl;
    private String shareMusicUrl;
    private String filePath;
    private String imagePath;

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareText() {
        return shareText;
    }

    public String getShareType() {
        return shareType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareTitleUrl() {
        return shareTitleUrl;
    }

    public String getShareSite() {
        return shareSite;
    }

    public String getShareSiteUrl() {
        return shareSiteUrl;
    }

    public String getShareMusicUrl() {
        return shareMusicUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
