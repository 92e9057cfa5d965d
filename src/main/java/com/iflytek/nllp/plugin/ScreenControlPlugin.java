/*
 * Lets the page change the hosting activity's window: orientation, full screen, keep-screen-on and
 * brightness. Each setter checks its parameter on the calling thread and answers 20004 with the
 * parameter name when it is missing or invalid. A valid change goes to runOnUiThread, which
 * applies it on the UI thread and only then replies with success. getBrightness reads the window
 * attributes directly and replies at once.
 */
package com.iflytek.nllp.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.croods.utils.BrightnessUtils;
import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

import org.json.JSONException;

/**
 * 屏幕控制: 方向、全屏、常亮、亮度。窗口的改动在UI线程执行, 成功回复 10000 和 {"code":0},
 * getBrightness 回复 {"brightness":0..255}; 缺少参数回复 20004。
 */
public class ScreenControlPlugin extends HydraPlugin {

    public ScreenControlPlugin(HydraEngine engine) {
        super(engine);
    }

    /*
    * 屏幕方向: orientation 为 landscape、portrait 或 auto
    * */
    public void setOrientation(JsMessage jsMessage) {
        final int orientation;
        // optString gives an empty string for a missing key, so a missing or unknown value falls
        // to the default branch.
        switch (jsMessage.parameters.optString("orientation")) {
            case "landscape":
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "auto":
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            default:
                sendError(jsMessage, 20004, "orientation");
                // Returning here means neither the UI-thread change nor its success reply is sent.
                return;
        }
        runOnUiThread(jsMessage, () -> getActivity().setRequestedOrientation(orientation));
    }

    /*
    * 全屏: enable 为 true 时隐藏状态栏和导航栏
    * */
    public void fullScreen(JsMessage jsMessage) {
        try {
            // getBoolean throws JSONException for a missing or non-boolean value, and that becomes
            // the 20004 reply below.
            final boolean enable = jsMessage.parameters.getBoolean("enable");
            runOnUiThread(jsMessage, () -> ScreenUtils.dimStatusAndNavBar(getActivity(), enable));
        } catch (JSONException e) {
            sendError(jsMessage, 20004, "enable");
        }
    }

    /*
    * 屏幕常亮: enable
    * */
    public void keepScreenOn(JsMessage jsMessage) {
        try {
            final boolean enable = jsMessage.parameters.getBoolean("enable");
            runOnUiThread(jsMessage, () -> {
                if (enable) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch (JSONException e) {
            sendError(jsMessage, 20004, "enable");
        }
    }

    /*
    * 当前亮度 0..255: 窗口设置过亮度时取窗口的, 否则取系统的
    * */
    public void getBrightness(JsMessage jsMessage) {
        // screenBrightness is 0..1 when the window overrides brightness and negative when it does
        // not.
        float window = getActivity().getWindow().getAttributes().screenBrightness;
        JSONObject jo = new JSONObject();
        // The window value is scaled to 0..255, e.g. 0.5 gives Math.round(127.5) = 128; with no
        // override the system value is used.
        jo.put("brightness", window < 0 ? BrightnessUtils.getSystemBrightness(getActivity()) : Math.round(window * 255));
        sendResult(jsMessage, JsResult.CODE_SUCCESS, jo.toJSONString());
    }

    /*
    * 设置窗口亮度: brightness 0..255
    * */
    public void setBrightness(JsMessage jsMessage) {
        try {
            // getInt accepts numbers and numeric strings; anything else throws and is answered
            // with 20004.
            final int brightness = jsMessage.parameters.getInt("brightness");
            runOnUiThread(jsMessage, () -> BrightnessUtils.setBrightness(getActivity(), brightness));
        } catch (JSONException e) {
            sendError(jsMessage, 20004, "brightness");
        }
    }

    private Activity getActivity() {
        // The plugin's context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        return (Activity) mContext;
    }

    private void runOnUiThread(final JsMessage jsMessage, final Runnable change) {
        // The success reply is built inside the posted task after change.run(), so the page hears
        // back only once the window has changed; if change throws, no reply is sent.
        getActivity().runOnUiThread(() -> {
            change.run();
            JSONObject jo = new JSONObject();
            jo.put("code", 0);
            sendResult(jsMessage, JsResult.CODE_SUCCESS, jo.toJSONString());
        });
    }
}
