/*
 * Exposes two bridge calls to the JavaScript side. generate encodes a text into a QR bitmap, saves
 * it as a JPEG under DEFAULT_QRCODE_DIR and returns its cross URL. scanCode opens ZbarActivity and
 * returns the decoded text. Scanning is asynchronous: scanCode stores the request in mJsMessage,
 * and onRequestPermissionsResult or onActivityResult answers it later, so both callbacks depend on
 * scanCode having run first. Camera access is tested by opening the device on releases before
 * Marshmallow and by the runtime permission API otherwise.
 */
package com.iflytek.plugin.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.croods.qrcode.activity.ZbarActivity;
import com.iflytek.croods.qrcode.generate.WriterException;
import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.AndroidVersion;
import com.iflytek.mobilex.utils.BitmapUtils;
import com.iflytek.mobilex.utils.UriUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodePlugin extends HydraPlugin {
    /**
     * Every generated image goes into this one directory, and generate builds its path by
     * appending a timestamp name from getFileName.
     */
    public static final String DEFAULT_QRCODE_DIR = HydraConstants.ROOT_PATH + "qrcode" + "/";
    private static final String PLUGIN_NAME = "QRCodePlugin";

    /** 启动二维码扫描 */
    private static final int START_SCAN_REQUEST_CODE = 2;
    /**
     * This request code is matched in onRequestPermissionsResult, and other codes passed to that
     * method are ignored here.
     */
    private static final int REQUEST_PERMISSIONS_CAMERA = 9533;
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_SIZE = "size";
    private static final String PARAM_PATH = "QRCodePath";
    /**
     * The key of the extra read from ZbarActivity's result Intent, and also the key of the JSON
     * sent back to JavaScript.
     */
    private static final String PARAM_SCAN_RESULT = "result";
    /** 默认二维码生成结果的文件后缀 */
    private static final String FILE_SUFFIX = ".jpg";
    /** 默认时间文件名的时间格式 */
    private static final String DEAFULT_FORMAT = "yyyyMMddHHmmss";

    /**
     * Holds the pending scan request; a second scanCode before the first finishes replaces it, so
     * the result goes to the latest message.
     */
    private JsMessage mJsMessage;

    public QRCodePlugin(HydraEngine engine) {
        super(engine);
    }

    /**
     * 生成二维码图片
     * @param jsMessage JS请求的消息
     */
    public void generate(JsMessage jsMessage) throws JSONException {
        // 获取参数
        JSONObject params = jsMessage.parameters;
        HydraLog.d(PLUGIN_NAME, "rawArgs=" + params.toString());
        // Size is checked before content, so when both are missing the reply names only size; both
        // checks reply through sendResult with code 20004 and the parameter name.
        if (params.isNull(PARAM_SIZE)) {
            sendResult(jsMessage, 20004, PARAM_SIZE);
            return;
        }
        if (params.isNull(PARAM_CONTENT)) {
            sendResult(jsMessage, 20004, PARAM_CONTENT);
            return;
        }

        String content = params.getString(PARAM_CONTENT);
        // A present but empty content string is rejected the same way as a missing one.
        if (TextUtils.isEmpty(content)) {
            sendResult(jsMessage, 20004, PARAM_CONTENT);
            return;
        }

        // getInt throws JSONException if size is not numeric, and that exception propagates out of
        // generate instead of producing an error reply.
        int size = params.getInt(PARAM_SIZE);
        Bitmap bitmap;

        // 生成图片
        String filePath = DEFAULT_QRCODE_DIR + getFileName();
        try {
            bitmap = QRUtils.encodeToQRWidth(content, size);
        } catch (WriterException e) {
            UnicLog.e(PLUGIN_NAME, "encoder format error");
            sendError(jsMessage, 20003, PARAM_CONTENT);
            return;
        }

        // 保存图片到文件
        if (!BitmapUtils.saveTo(filePath, bitmap, 90, Bitmap.CompressFormat.JPEG)) {
            sendError(jsMessage, 70041);
            UnicLog.e(PLUGIN_NAME, "generate image fail");
            return;
        }

        // 返回结果
        try {
            JSONObject result = new JSONObject();
            // The native file path is converted with UriUtil.toCrossURL before it is handed to
            // JavaScript under the key QRCodePath.
            result.put(PARAM_PATH, UriUtil.toCrossURL(filePath));
            sendResult(jsMessage, JsResult.CODE_SUCCESS, result.toString());
            UnicLog.i(PLUGIN_NAME, "generate image success");
        } catch (JSONException e) {
            // If the JSON cannot be built, no reply is sent for this request.
            UnicLog.e(PLUGIN_NAME, "json error");
        }
    }

    /**
     * 扫描二维码
     *
     * @param jsMessage JS请求的消息
     */
    public void scanCode(JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        // Before Marshmallow there is no runtime permission, so access is tested by actually
        // opening the camera; a failure ends the call with 60003.
        if (AndroidVersion.isBeforeMarshmallow() && !hasCameraPermission()) {
            sendError(jsMessage, 60003);
        } else if (!hasPermission()) {
            // The answer arrives in onRequestPermissionsResult, which either starts the scan page
            // or sends 60003.
            requestPermissions(REQUEST_PERMISSIONS_CAMERA, new String[]{Manifest.permission.CAMERA});
        } else {
            startScanPage();
        }
    }

    /**
     * 跳转到二维码扫描界面
     */
    private void startScanPage() {
        Intent it = new Intent();
        it.setClass(mContext, ZbarActivity.class);
        // START_SCAN_REQUEST_CODE lets onActivityResult tell the scan result apart from other
        // activity results.
        startActivityForResult(it, START_SCAN_REQUEST_CODE);
    }

    private boolean hasPermission() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_PERMISSIONS_CAMERA == requestCode) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanPage();
            } else {
                sendError(mJsMessage, 60003);
            }
        }
    }

    private boolean hasCameraPermission() {
        boolean result = true;
        Camera camera = null;
        try {
            // Opening the camera and writing back its own parameters throws when access is
            // unavailable; any exception counts as no permission.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception e) {
            // 应用没使用相机权限
            result = false;
        } finally {
            // 释放相机资源以供其他使用者使用
            if (camera != null) {
                // The camera is released in finally whether or not the probe succeeded, so it is
                // free for ZbarActivity afterwards.
                camera.release();
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case START_SCAN_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Example: a successful scan with the result extra "abc" is sent as
                        // {"result":"abc"}, while a missing extra gives error 70040.
                        String result = data.getStringExtra(PARAM_SCAN_RESULT);
                        if (result != null) {
                            try {
                                JSONObject jresult = new JSONObject();
                                jresult.put(PARAM_SCAN_RESULT, result);
                                sendResult(mJsMessage, JsResult.CODE_SUCCESS, jresult.toString());
                                HydraLog.d(PLUGIN_NAME, "scan success");
                            } catch (JSONException e) {
                                HydraLog.e(PLUGIN_NAME, "json error");
                            }
                        } else {
                            sendError(mJsMessage, 70040);
                            HydraLog.e(PLUGIN_NAME, "scan fail");
                        }
                        break;
                    // Backing out of the scan page answers with 10007; any other result code sends
                    // nothing and leaves the request unanswered.
                    case Activity.RESULT_CANCELED:
                        sendError(mJsMessage, 10007);
                        HydraLog.d(PLUGIN_NAME, "scan cancel");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private String getFileName() {
        // The pattern yields 14 digits, so with ".jpg" every name is 18 characters;
        // SimpleDateFormat formats in the device's default time zone.
        String fileName = new SimpleDateFormat(DEAFULT_FORMAT).format(new Date());
        fileName += FILE_SUFFIX;
        return fileName;
    }
}
