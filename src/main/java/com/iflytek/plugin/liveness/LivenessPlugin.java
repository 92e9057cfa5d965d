/*
 * Runs a face liveness check for a JS call. detect reads the sound and action options, checks
 * camera permission and starts LivenessActivity. onActivityResult then answers the same stored
 * message with the first captured image's cross URL or an error code. The message and options stay
 * in fields between detect and the permission or activity callbacks, so a second detect before the
 * first completes replaces them. Images go to a fixed directory that is emptied before each run.
 */
package com.iflytek.plugin.liveness;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;

import com.iflytek.croods.liveness.ui.LivenessActivity;
import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.AndroidVersion;
import com.iflytek.mobilex.utils.UriUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LivenessPlugin extends HydraPlugin {

    /**
     * Request code matched in onActivityResult.
     */
    private static final int START_DETECT_REQUEST_CODE = 1;
    // 页面返回结果码
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    public static final String DEFAULT_LIVENESS_DIR = HydraConstants.ROOT_PATH + "liveness/";
    private static final String PLUGIN_NAME = "LivenessPlugin";
    private static final String PARAM_SOUND_NOTICE = "soundNotice";
    private static final String PARAM_ACTIONS = "actions";
    private static final String PARAM_IMAGE_PATH = "photo";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_CAMERA = 9532;
    /**
     * Message of the current detection; every later reply, from any callback, goes to it.
     */
    private JsMessage mJsMessage;
    /**
     * Kept across calls: a later detect without actions reuses the previous call's sequence, not
     * this default.
     */
    private String mMotionSequence = "BLINK MOUTH YAW NOD";
    private boolean mHasSound = true;
    private String mImageFileDir = DEFAULT_LIVENESS_DIR;

    public LivenessPlugin(HydraEngine engine) {
        super(engine);
    }

    public void detect(JsMessage jsMessage) throws JSONException {
        mJsMessage = jsMessage;
        JSONObject param = jsMessage.parameters;
        // soundNotice defaults to true when absent or null.
        mHasSound = param.isNull(PARAM_SOUND_NOTICE) ? true : param.getBoolean(PARAM_SOUND_NOTICE);
        mMotionSequence = param.isNull(PARAM_ACTIONS) ? mMotionSequence
                : parseMotions(param.getJSONArray(PARAM_ACTIONS));
        UnicLog.i(PLUGIN_NAME, "actions =" + mMotionSequence);

        // Before Marshmallow permissions are granted at install, so the camera is probed by
        // opening it; if that fails the call ends with 60003.
        if (AndroidVersion.isBeforeMarshmallow()) {
            if (!hasCameraPermission()) {
                sendError(mJsMessage, 60003);
                return;
            }
        }

        // On every version the runtime check runs next; when it is denied, the outcome arrives in
        // onRequestPermissionsResult.
        if (!hasPermission()) {
            requestPermissions(REQUEST_PERMISSIONS_CAMERA, new String[]{Manifest.permission.CAMERA});
        } else {
            startLivenessPage();
        }
    }

    /**
     * The result always starts with BLINK and any BLINK in the input is dropped, so
     * ["nod","blink","yaw"] gives "BLINK NOD YAW" and an empty array gives "BLINK".
     */
    private String parseMotions(JSONArray motions) throws JSONException {
        StringBuilder builder = new StringBuilder("BLINK");
        for (int i = 0; i < motions.length(); ++i) {
            String motion = motions.getString(i).toUpperCase();
            if (!"BLINK".equals(motion)) {
                builder.append(" ");
                builder.append(motion);
            }
        }
        return builder.toString().trim();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS_CAMERA == requestCode) {
            // Only the first grant result is checked, which matches the single CAMERA permission
            // that was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLivenessPage();
            } else {
                sendError(mJsMessage, 60003);
            }
        }
    }

    /**
     * Creates the image directory if needed and deletes old files, so the first image found
     * afterwards belongs to this run.
     */
    private void startLivenessPage() {
        File baseFile = new File(mImageFileDir);
        if (!baseFile.exists()) {
            baseFile.mkdirs();
        }
        LivenessFileUtils.deleteFiles(mImageFileDir);
        Intent intent = new Intent();
        intent.setClass(mContext, LivenessActivity.class);
        intent.putExtra("com.iflytek.liveness.motionSequence", mMotionSequence);// 设置活体动作序列
        intent.putExtra(PARAM_SOUND_NOTICE, mHasSound);
        intent.putExtra(LivenessActivity.EXTRA_RESULT_PATH, mImageFileDir); // 设置活体图像存储目录
        startActivityForResult(intent, START_DETECT_REQUEST_CODE);
    }

    private boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Probes access by opening the default camera and setting back its own parameters; any
     * exception means no access. The camera is released whether or not the probe succeeded.
     */
    private boolean hasCameraPermission() {
        Camera camera = null;
        boolean result = true;
        try {
            camera = Camera.open();
            Camera.Parameters param = camera.getParameters();
            camera.setParameters(param);
        } catch (Exception e) {
            result = false;
        }
        if (camera != null)
            camera.release();
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes get only the super call.
        switch (requestCode) {
            case START_DETECT_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // RESULT_OK with no image in the directory is reported as 70041.
                        if (LivenessFileUtils.getImageListName(mImageFileDir) == null
                                || LivenessFileUtils.getImageListName(mImageFileDir).isEmpty()) {
                            sendError(mJsMessage, 70041);
                            UnicLog.i(PLUGIN_NAME, "generate image fail");
                        } else {
                            // Only the first listed image is returned.
                            String imageName = LivenessFileUtils.getImageListName(mImageFileDir).get(0);
                            File imageFile = new File(mImageFileDir, imageName);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                String imgUri = UriUtil.toCrossURL(imageFile);
                                jsonObject.put(PARAM_IMAGE_PATH, imgUri);// 活体图像地址
                                sendResult(mJsMessage, JsResult.CODE_SUCCESS, jsonObject.toString());// 传回活体图像地址
                                UnicLog.i(PLUGIN_NAME, "liveness detect success");
                                // This break leaves the inner switch; on a JSONException only a
                                // log line is written and no reply is sent to JS.
                                break;
                            } catch (JSONException e) {
                                UnicLog.i(PLUGIN_NAME, "json error");
                            }
                        }
                        break;
                    case RESULT_CANCELED:
                        sendError(mJsMessage, 10007);
                        UnicLog.i(PLUGIN_NAME, "liveness detect cancel");
                        break;
                    // Any other result code is reported as 70021.
                    default:
                        sendError(mJsMessage, 70021);
                        UnicLog.i(PLUGIN_NAME, "engine error");
                }

        }
    }
}
