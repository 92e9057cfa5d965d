/*
 * Lets JavaScript share content to, or log in through, third-party platforms via ShareSDK.
 * shareContent and thirdpartyLogin each store the request in mJsMessage, pick a Platform, attach a
 * MyPlatformActionListener and return. ShareSDK later calls the listener, which turns the outcome
 * into a code and text and calls this plugin's callback, which sends the reply for the stored
 * message. Share and login use that one field, so the reply always goes to the most recently
 * started request. The static block registers this package's error codes with their message
 * strings.
 */
package com.iflytek.plugin.share;

import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.BitmapUtils;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.UriUtil;
import com.mob.MobSDK;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePlugin extends HydraPlugin implements ShareCallback {
    private static final String PLUGIN_NAME = "SharePlugin";

    private static final String PARAM_PLATFORM = "platform";

    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";

    private static final String MALE = "m";
    private static final String FEMALE = "f";

    /**
     * Set at the start of each share or login call and read only in callback; it is the only link
     * between an asynchronous ShareSDK result and its JavaScript request.
     */
    private JsMessage mJsMessage;

    static {
        // These codes are registered once at class load, so that sendError with them has message
        // text to show.
        ErrorMessage.add(SysCode.SHARE_PLATFORM_NOT_FOUND, R.string.share_platform_not_found);
        ErrorMessage.add(SysCode.PLATFORM_SHARE_FAIL, R.string.platform_share_fail);
        ErrorMessage.add(SysCode.LOGIN_PLATFORM_NOT_FOUND, R.string.login_platform_not_found);
        ErrorMessage.add(SysCode.PLATFORM_LOGIN_FAIL, R.string.platform_login_fail);
    }

    public SharePlugin(HydraEngine engine) {
        super(engine);
        // The SDK is initialized before shareContent or thirdpartyLogin requests any Platform.
        MobSDK.init(mContext);
    }

    /**
     * 分享内容到第三方平台
     *
     * @param msg JS请求消息
     */
    public void shareContent(JsMessage msg) throws JSONException {
        this.mJsMessage = msg;
        JSONObject params = msg.parameters;
        UnicLog.i(PLUGIN_NAME, "params=" + params.toString());
        // The whole parameter object is mapped onto ShareRequest, so the JSON keys must match its
        // fields platform and shareParams; a null result ends the call with 20001.
        ShareRequest shareRequest = JsonUtil.fromJson(params.toString(), ShareRequest.class);
        if (shareRequest == null) {
            sendError(msg, 20001);
            return;
        }
        Platform platform = SharePlatform.getPlatform(shareRequest.getPlatform());
        if (platform == null) {
            UnicLog.i(PLUGIN_NAME, "Platform is not found");
            sendError(msg, SysCode.SHARE_PLATFORM_NOT_FOUND);
            return;
        }

        // 开始共享
        UnicLog.i(PLUGIN_NAME, "Begin Share");
        // A new listener is made for each call; it holds this plugin softly and reports through
        // callback.
        platform.setPlatformActionListener(new MyPlatformActionListener(this));
        platform.share(buildShareParams(shareRequest.getShareParams()));
    }

    /**
     * 使用第三方平台登录
     *
     * @param jsMessage JS请求消息
     */
    public void thirdpartyLogin(JsMessage jsMessage) throws JSONException {
        this.mJsMessage = jsMessage;
        JSONObject params = jsMessage.parameters;
        UnicLog.i(PLUGIN_NAME, "params=" + params.toString());
        // Unlike sharing, login reads the platform code directly and uses LoginPlatform's 0 to 2
        // numbering.
        if (params.isNull(PARAM_PLATFORM)) {
            sendError(jsMessage, 20004, PARAM_PLATFORM);
            return;
        }

        Platform platform = LoginPlatform.getPlatform(params.getInt(PARAM_PLATFORM));
        if (platform == null) {
            UnicLog.i(PLUGIN_NAME, "Platform is not found");
            sendError(jsMessage, SysCode.LOGIN_PLATFORM_NOT_FOUND);
            return;
        }

        // 开始登录
        UnicLog.i(PLUGIN_NAME, "Begin login");
        platform.setPlatformActionListener(new MyPlatformActionListener(this));
        platform.SSOSetting(false);
        // Without valid authorization the user goes through authorize; otherwise only the user
        // info is fetched. Both paths finish in the listener with ACTION_AUTHORIZING or
        // ACTION_USER_INFOR and produce the same LoginResponse.
        if (!platform.isAuthValid()) {
            platform.authorize();// 授权
        } else {
            platform.showUser(null);// 取得用户信息
        }
    }

    private Platform.ShareParams buildShareParams(ShareParams params) {
        Platform.ShareParams shareParams = new Platform.ShareParams();
        shareParams.setTitle(params.getShareTitle());
        shareParams.setText(params.getShareText());
        shareParams.setShareType(ShareType.getShareType(params.getShareType()));
        shareParams.setUrl(params.getShareUrl());
        shareParams.setTitleUrl(params.getShareTitleUrl());
        shareParams.setSite(params.getShareSite());
        shareParams.setSiteUrl(params.getShareSiteUrl());
        shareParams.setMusicUrl(params.getShareMusicUrl());
        // The file path is converted from the bridge form to a native path before it is set.
        String filePath = UriUtil.toNativeString(params.getFilePath());
        shareParams.setFilePath(filePath);

        String imagePath = UriUtil.toNativeString(params.getImagePath());
        UnicLog.i(PLUGIN_NAME, "Share image:" + imagePath);

        // The image is optional: an empty path returns the params without any image.
        if (TextUtils.isEmpty(imagePath)) {
            return shareParams;
        }

        Uri uri = Uri.parse(imagePath);
        String scheme = uri.getScheme();
        // A path with no scheme is returned without an image.
        if (scheme == null) {
            return shareParams;
        }

        // Remote images are set as a URL; every other scheme must resolve to an existing local
        // file.
        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            shareParams.setImageUrl(imagePath);
        } else {
            // A content URI is first resolved to a real file path through BitmapUtils; if the
            // resulting path is not a regular file, the image is left out without an error.
            if ("content".equals(scheme)) {
                imagePath = BitmapUtils.getRealFilePath(mContext, uri);
            }
            File file = new File(imagePath);
            if (file.isFile()) {
                shareParams.setImagePath(imagePath);
            }
        }
        return shareParams;
    }

    @Override
    public void callback(int resultCode, String result, int status) {
        // Success replies pass the listener's status through, cancel code 10007 goes out without
        // extra text, and other errors attach the result text, which is the platform name.
        if (resultCode == JsResult.CODE_SUCCESS) {
            sendResult(mJsMessage, new JsResult(resultCode, result, status));
        } else if (resultCode == 10007) {
            sendError(mJsMessage, resultCode);
        } else {
            sendError(mJsMessage, resultCode, result);
        }
    }

    private static class MyPlatformActionListener implements PlatformActionListener {
        /**
         * A soft reference, so a pending ShareSDK callback does not keep the plugin reachable; if
         * it is cleared, the result is only logged and no reply is sent.
         */
        private SoftReference<ShareCallback> mCallbackContext = null;

        public MyPlatformActionListener(ShareCallback callbackContext) {
            this.mCallbackContext = new SoftReference<>(callbackContext);
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            final ShareCallback callbackContext = mCallbackContext.get();
            LoginResponse loginResponse;
            switch (action) {
                // Both authorization and user-info completion count as a successful login.
                case Platform.ACTION_AUTHORIZING:
                case Platform.ACTION_USER_INFOR:
                    UnicLog.i(PLUGIN_NAME, "Login by " + platform.getName() + " success.");
                    // 登录成功，构建用户登录信息
                    loginResponse = buildLoginResponse(platform);
                    if (callbackContext != null) {
                        callbackContext.callback(JsResult.CODE_SUCCESS, JsonUtil.toJson(loginResponse), JsResult.STATUS_FINISHED);
                    }
                    break;
                case Platform.ACTION_SHARE:
                    UnicLog.i(PLUGIN_NAME, "Share to " + platform.getName() + " success.");
                    //分享资料成功
                    if (callbackContext != null) {
                        // A share success carries an empty JSON object, "{}", as its result.
                        callbackContext.callback(JsResult.CODE_SUCCESS, new JSONObject().toString(), JsResult.STATUS_FINISHED);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            final ShareCallback callbackContext = mCallbackContext.get();
            switch (action) {
                case Platform.ACTION_AUTHORIZING:
                case Platform.ACTION_USER_INFOR:
                    UnicLog.w(PLUGIN_NAME, "Login by " + platform.getName() + " failed.", throwable);
                    //登陆失败
                    if (callbackContext != null) {
                        // Failure replies carry the platform name as their text, and the throwable
                        // is only logged.
                        callbackContext.callback(SysCode.PLATFORM_LOGIN_FAIL, platform.getName(), JsResult.STATUS_FINISHED);
                    }
                    break;
                case Platform.ACTION_SHARE:
                    UnicLog.w(PLUGIN_NAME, "Share to " + platform.getName() + " failed.", throwable);
                    //分享资料失败
                    if (callbackContext != null) {
                        callbackContext.callback(SysCode.PLATFORM_SHARE_FAIL, platform.getName(), JsResult.STATUS_FINISHED);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCancel(Platform platform, int action) {
            final ShareCallback callbackContext = mCallbackContext.get();
            // Only user-info and share cancels are logged, but every cancel, including one during
            // authorization, answers with 10007 and no text.
            switch (action) {
                case Platform.ACTION_USER_INFOR:
                    UnicLog.i(PLUGIN_NAME, "Login by" + platform.getName() + " cancel.");
                    break;
                case Platform.ACTION_SHARE:
                    UnicLog.i(PLUGIN_NAME, "Share to " + platform.getName() + " cancel.");
                    break;
                default:
                    break;
            }
            if (callbackContext != null) {
                callbackContext.callback(10007, null, JsResult.STATUS_FINISHED);
            }
        }

        /**
         * 构建登陆响应信息
         *
         * @param platform 分享平台
         * @return 登陆响应信息
         */
        private LoginResponse buildLoginResponse(Platform platform) {
            LoginResponse response = new LoginResponse();
            // The platform type uses LoginPlatform's numbering, so a platform outside its three
            // names is reported as -1.
            response.setPlatformType(LoginPlatform.getPlatformType(platform.getName()));
            response.setUid(platform.getDb().getUserId());
            response.setNickname(platform.getDb().getUserName());
            response.setImageUrl(platform.getDb().getUserIcon());
            String gender = platform.getDb().getUserGender();
            int genderType;
            // Gender "m" maps to 0, "f" to 1, and anything else, including null, to 2.
            if (MALE.equals(gender)) {
                genderType = 0;
            } else if (FEMALE.equals(gender)) {
                genderType = 1;
            } else {
                genderType = 2;
            }
            response.setGender(genderType);
            return response;
        }
    }
}
