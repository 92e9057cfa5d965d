package cn.sharesdk.framework;

/**
 * Stand-in for ShareSDK's Platform: no platform app or account is reachable here, so sharing,
 * authorising and reading the user all end in the listener's onError as not authorised.
 */
public class Platform {

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int SHARE_MUSIC = 5;
    public static final int SHARE_VIDEO = 6;
    public static final int SHARE_FILE = 8;

    private final String mName;
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public PlatformDb getDb() {
        return new PlatformDb();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * The flag is ignored here.
     */
    public void SSOSetting(boolean disableSSO) {
    }

    public boolean isAuthValid() {
        return false;
    }

    public void authorize() {
        notAuthorised(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        notAuthorised(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        notAuthorised(ACTION_SHARE);
    }

    /**
     * The listener hears of the failure at once, on the caller's thread, before the action method
     * returns, whereas ShareSDK reports results later, off the main thread.
     */
    private void notAuthorised(int action) {
        if (mListener != null) {
            mListener.onError(this, action, new Throwable(mName + ": not authorised"));
        }
    }

    /**
     * The content to share; the stand-in shares nothing, so the values are not kept
     */
    public static class ShareParams {

        public void setTitle(String title) {
        }

        public void setText(String text) {
        }

        public void setShareType(int shareType) {
        }

        public void setUrl(String url) {
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setSite(String site) {
        }

        public void setSiteUrl(String siteUrl) {
        }

        public void setMusicUrl(String musicUrl) {
        }

        public void setFilePath(String filePath) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setImagePath(String imagePath) {
        }
    }
}
