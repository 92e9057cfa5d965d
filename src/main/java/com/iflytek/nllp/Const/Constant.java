/*
 * Shared constants for the app: scoring request parameters for the ISE service, runtime permission
 * request codes and the permission groups they ask for, and the string keys used to tag callbacks
 * from release, payment and recording features. Callers read these fields directly; nothing here
 * holds state.
 */
package com.iflytek.nllp.Const;

import android.Manifest;

import com.iflytek.hydra.framework.HydraConstants;

/**
 * @类名称: Constant
 * @类描述: 常量类
 */
public class Constant {
    /**
     * Has no trailing slash, so callers append paths that start with a slash, as in ASSERT_PATH +
     * "/errorPage/error.html".
     */
    public static final String ASSERT_PATH = "file:///android_asset";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String DIRPAY_WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String DIRPAY_WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";

    public static final String ISE_YUN_URL_1 = "http://ise-api-one.example/msp.do";
    public static final String ISE_YUN_URL_2 = "http://ise-api-two.example/msp.do";

    //语音评测接口参数
    public static final String ISE_MHK_GROUP = "mhk";
    public static final String ISE_PSC_GROUP = "psc";
    public static final String ISE_TOPIC = "topic";
    public static final String ISE_READ_SYLLABLE = "read_syllable";       //音节
    public static final String ISE_READ_WORD = "read_word";                //词语
    public static final String ISE_READ_SENTENCE = "read_sentence";      //句子
    public static final String ISE_READ_CHAPTER = "read_chapter";        //篇章
    public static final String ISE_SIMPLE_EXPRESSION = "simple_expression";
    /**
     * Kept as strings, like the other ISE values, so they can be passed as text parameters without
     * conversion.
     */
    public static final String ISE_KEY_SPEECH_TIMEOUT = "-1";
    public static final String ISE_VAD_EOS = "1800";
    public static final String ISE_VAD_BOS = "5000";
    public static final String ISE_LANGUAGE = "zh_cn";     // 语言
    public static final String ISE_RESULT_LEVEL = "complete";

    /**
     * MainWebActivity.onRequestPermissionsResult tells results apart by these codes, so each must
     * stay distinct from the others and from any other request code in the app.
     */
    public static final int SPLASH_REQUEST_STORAGE_PERMISSION = 13;
    public static final int SPLASH_REQUEST_RECORD_PERMISSION = 14;
    public static final int SPLASH_REQUEST_PHONE_STATE_PERMISSION = 15;

    public static final String APP_RELEASE_CALLBACK_RESPONSE = "response";
    public static final String APP_RELEASE_CALLBACK_PROGRESS = "progress";

    public static final String DRIPPAY_CALLBACK_SUCCESS = "success";
    public static final String DRIPPAY_CALLBACK_CANCEL = "cancel";
    public static final String DRIPPAY_CALLBACK_METHODE_INVOKE = "method_invoke";

    /**
     * Ends with a slash so file names can be appended directly; MainWebActivity creates this
     * directory and treats its absence as a first launch.
     */
    public static final String ISE_RECORD_DIR = HydraConstants.ROOT_PATH + "record/";
    public static final String ISE_RECORD_CALLBACK_VOLUMECHANGED = "volumeChanged";
    public static final String ISE_RECORD_CALLBACK_RESULT = "result";
    public static final String ISE_RECORD_CALLBACK_START = "start";
    public static final String ISE_RECORD_CALLBACK_END = "end";
    /**
     * Several groups reuse the same key strings, such as "result" and "method_invoke", so a key
     * only has meaning together with the callback it belongs to.
     */
    public static final String ISE_RECORD_CALLBACK_METHODE_INVOKE = "method_invoke";
    public static final String ISE_STOPRECORD_CALLBACK_RESULT = "result";
    public static final String ISE_STOPRECORD_CALLBACK_METHODE_INVOKE = "method_invoke";

    public static final String[] PERMISSIONS_AUDIO = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};
    /**
     * Results come back in array order, so for this group grantResults[0] refers to
     * WRITE_EXTERNAL_STORAGE.
     */
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] PERMISSIONS_STATE = {
            Manifest.permission.READ_PHONE_STATE};

}
