/*
 * Carries a third-party login's outcome to the page: the platform type, user id, nickname, avatar
 * URL and gender. It has setters only, because its values are read back only when it is turned
 * into JSON.
 */
package com.iflytek.plugin.share;

/**
 * 第三方登录结果, sent to the page as JSON. gender: 0 男, 1 女, 2 未知.
 */
public class LoginResponse {

    private int platformType;
    private String uid;
    private String nickname;
    private String imageUrl;
    private int gender;

    public void setPlatformType(int platformType) {
        this.platformType = platformType;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
