package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's PlatformDb: no account is signed in, so the user's values are null.
 */
public class PlatformDb {

    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getUserGender() {
        return null;
    }
}
