/*
 * Forwards the host container's pause and resume events to one registered script callback, each as
 * a running result with an action and a detail. listenApplicationActivity keeps the caller's
 * message without answering it, so the pause and resume hooks can keep reporting through that
 * message. unRegisterListener drops the message and answers its own call instead. Every resume
 * also clears the clipboard text first, whether or not a listener is registered.
 */
package com.iflytek.nllp.plugin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;

/**
 * MainActivity-Activity状态监听
 */

public class ActivityStatePlugin extends HydraPlugin {
    /**
     * The one registered listener; a new registration replaces the previous one, and while it is
     * null events are only logged.
     */
    private JsMessage curActivityMessage = null;
    private JSONObject jsonObject = null;

    public ActivityStatePlugin(HydraEngine engine) {
        super(engine);
    }

    public void listenApplicationActivity(JsMessage jsMessage) {
        UnicLog.i("ActivityStatePlugin", "listenApplicationActivity MainActivity状态监听已注册");
        // No reply is sent here, so the message stays open for later running results.
        curActivityMessage = jsMessage;
    }

    public void unRegisterListener(JsMessage jsMessage) {
        UnicLog.i("ActivityStatePlugin", "unRegisterListener 取消MainActivity状态监听");
        curActivityMessage = null;

        jsonObject = new JSONObject();
        jsonObject.put("action", "success");
        jsonObject.put("detail", "取消注册监听Activity状态方法成功！");
        // The success reply goes to the unregister message, not to the listener that was just
        // dropped.
        sendResult(jsMessage, JsResult.CODE_SUCCESS, jsonObject.toJSONString());
    }

    @Override
    public void onContainerPaused() {
        UnicLog.i("ActivityStatePlugin", "ContainerPaused MainActivity 被隐藏回调执行");
        super.onContainerPaused();

        if (curActivityMessage != null) {
            jsonObject = new JSONObject();
            jsonObject.put("action", "onPaused");
            jsonObject.put("detail", "Activity 被隐藏");
            // Sent as a running result so the registered callback stays live for further events.
            sendResult(curActivityMessage, JsResult.running(jsonObject.toJSONString()));
        }
    }

    @Override
    public void onContainerResumed() {
        UnicLog.i("ActivityStatePlugin", "ContainerResumed MainActivity 被激活回调执行");
        super.onContainerResumed();
        // 清空剪切板内容
        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // Re-sets the current clip and then sets null text, which leaves no text on the
            // clipboard; any exception is only logged, and the resume notice below still goes out.
            try {
                ClipData clipData = cm.getPrimaryClip();
                if (clipData != null) {
                    cm.setPrimaryClip(clipData);
                }
                cm.setText(null);
            } catch (Exception e) {
                UnicLog.e("ActivityStatePlugin", "ContainerResumed MainActivity 清空剪切板出现异常", e);
            }
        }

        if (curActivityMessage != null) {
            jsonObject = new JSONObject();
            jsonObject.put("action", "onResumed");
            jsonObject.put("detail", "Activity 被激活");
            sendResult(curActivityMessage, JsResult.running(jsonObject.toJSONString()));

        }
    }
}
