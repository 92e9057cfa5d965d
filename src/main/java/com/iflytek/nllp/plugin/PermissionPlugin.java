/*
 * Bridge actions that tell the page whether record-audio, phone-state or storage permission is
 * granted and, when it is not, start the system permission flow. Each action replies at once with
 * code 0 (granted) or 1 (not granted), so the reply reflects the state at call time, before any
 * prompt appears. In the not-granted case it then takes one of three paths. The first ever request
 * for that permission, tracked per key in the "permisson_first" SharedPreferences file, prompts
 * directly. A later request prompts again when the system says a rationale should be shown.
 * Otherwise it opens a PermissionDialog.
 */
package com.iflytek.nllp.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.nllp.ui.PermissionDialog;

public class PermissionPlugin extends HydraPlugin {
    public static final int RECORD_PERMS_REQUEST_CODE = 201;
    /**
     * Holds the most recent request; each action overwrites it and uses it only for its immediate
     * reply.
     */
    private JsMessage _permissionMsg = null;

    public PermissionPlugin(HydraEngine engine) {
        super(engine);
    }

    /*
    * 录音权限请求
    * */
    public void requestRecordPermissionIfNeed(JsMessage msg) {
        _permissionMsg = msg;
        JSONObject jo = new JSONObject();
        //判断当前应用是否已经有录音权限
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {//获取权限
            // The reply is a fastjson object with a numeric code and a human-readable msg, sent
            // with the bridge success code in both branches.
            jo.put("code", 0);
            jo.put("msg", "录音已授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
        } else {//权限未获取执行相应的操作
            jo.put("code", 1);
            jo.put("msg", "录音未授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
            // getPermissionFirst returns true until setPermissionFirst has stored false for this
            // key. The request is made before the flag is cleared, so the first call always
            // prompts.
            if (getPermissionFirst("audio_first")) {//第一次请求授权
                // The cast requires getContext() to return an Activity; any other context throws
                // ClassCastException here.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                setPermissionFirst("audio_first");
            } else {
                //2,是否拒绝当前权限的申请
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.RECORD_AUDIO)) {//需要提示用户开启
                    //提示用户授权操作
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    //不在询问的时候就会走这里
                    PermissionDialog dialog = new PermissionDialog(getContext());
                    // Only cancellation is handled here, with a toast; whatever the dialog does
                    // otherwise stays inside PermissionDialog.
                    dialog.setCallback(new PermissionDialog.Callback() {
                        @Override
                        public void cancel() {
                            Toast.makeText(getContext(), "您取消授予应用录音权限，将无法使用录音评测功能!", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Unlike the phone-state and storage actions, this call passes no message text
                    // to the dialog.
                    dialog.show();
                }
            }
        }
    }

    /*
    * 设备信息请求
    * PermissionGroup:PHONE
    * Permissions:READ_PHONE_STATE
    * */
    public void requestPhoneStatePermissionIfNeed(JsMessage msg) {
        _permissionMsg = msg;
        JSONObject jo = new JSONObject();
        //判断当前应用是否已经有获取手机状态权限
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {//获取权限
            jo.put("code", 0);
            jo.put("msg", "获取手机状态权限已授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
        } else {//权限未获取执行相应的操作
            jo.put("code", 1);
            jo.put("msg", "获取手机状态权限未授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
            // Uses its own first-request key, so the first-prompt state of each permission is
            // independent of the others.
            if (getPermissionFirst("read_phone_state_first")) {//第一次请求授权
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                setPermissionFirst("read_phone_state_first");
            } else {
                //2,是否拒绝当前权限的申请
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.READ_PHONE_STATE)) {//需要提示用户开启
                    //提示用户授权操作
                    // 只是第一次不允许拒绝才会走这里
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                } else {
                    //不在询问的时候就会走这里
                    PermissionDialog dialog = new PermissionDialog(getContext());
                    dialog.setCallback(new PermissionDialog.Callback() {
                        @Override
                        public void cancel() {
                            Toast.makeText(getContext(), "您取消授予获取手机状态权限", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Reached only after the first request, when the system no longer advises a
                    // rationale, which the existing comments describe as the don't-ask-again
                    // state.
                    dialog.show("获取手机状态权限失败，将导致部分功能无法正常使用，需要到设置页面手动授权");
                }
            }
        }
    }

    /*
    * 存储权限请求
    * */
    public void requestRecordPermissionForStorage(JsMessage msg) {
        _permissionMsg = msg;
        JSONObject jo = new JSONObject();
        //判断当前应用是否已经有存储权限
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//获取权限
            jo.put("code", 0);
            jo.put("msg", "存储已授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
        } else {//权限未获取执行相应的操作
            jo.put("code", 1);
            jo.put("msg", "存储未授权");
            sendResult(_permissionMsg, JsResult.CODE_SUCCESS, jo.toJSONString());
            if (getPermissionFirst("storage_first")) {//第一次请求授权
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                setPermissionFirst("storage_first");
            } else {
                //2,是否拒绝当前权限的申请
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {//需要提示用户开启
                    //提示用户授权操作
                    // 只是第一次不允许拒绝才会走这里
                    ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    //不在询问的时候就会走这里
                    PermissionDialog dialog = new PermissionDialog(getContext());
                    dialog.setCallback(new PermissionDialog.Callback() {
                        @Override
                        public void cancel() {
                            Toast.makeText(getContext(), "您取消授予应用存储权限，将无法使用文件存储功能!", Toast.LENGTH_LONG).show();
                        }
                    });
                    dialog.show("获取存储权限失败，将导致部分功能无法正常使用，需要到设置页面手动授权");
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the flag is already stored when the method returns.
     */
    private void setPermissionFirst(String key) {
        SharedPreferences sp = getContext().getSharedPreferences("permisson_first", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, false);
        edit.commit();
    }

    /**
     * A key never written reads as true. The preferences file name must stay identical in both
     * helpers, or every request would be treated as the first.
     */
    private boolean getPermissionFirst(String key) {
        SharedPreferences sp = getContext().getSharedPreferences("permisson_first", Context.MODE_PRIVATE);
        return sp.getBoolean(key, true);
    }

}
