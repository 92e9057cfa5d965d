/*
 * Maps the page's share-type string onto the share SDK's Platform constants.
 */
package com.iflytek.plugin.share;

import cn.sharesdk.framework.Platform;

/**
 * 分享类型: the page's share type as the share SDK's
 */
public class ShareType {

    /**
     * "text", "image", "webpage", "music", "video" or "file"; anything else shares text
     */
    public static int getShareType(String shareType) {
        // Each test puts the literal first, so a null shareType falls through to SHARE_TEXT
        // without throwing. Matching is case-sensitive, so "Image" also gives text.
        if ("image".equals(shareType)) {
            return Platform.SHARE_IMAGE;
        } else if ("webpage".equals(shareType)) {
            return Platform.SHARE_WEBPAGE;
        } else if ("music".equals(shareType)) {
            return Platform.SHARE_MUSIC;
        } else if ("video".equals(shareType)) {
            return Platform.SHARE_VIDEO;
        } else if ("file".equals(shareType)) {
            return Platform.SHARE_FILE;
        }
        return Platform.SHARE_TEXT;
    }
}
