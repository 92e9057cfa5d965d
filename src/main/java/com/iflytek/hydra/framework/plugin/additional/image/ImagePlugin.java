/*
 * Serves web-side requests to preview images, pick gallery images, take a photo or record a video.
 * choose, takePhoto and recordVideo keep the incoming message in mJsMessage, then either launch an
 * activity at once or first ask for runtime permissions; onRequestPermissionsResult resumes the
 * launch. onActivityResult turns the returned picture or video into an ImageDisposer task
 * submitted to the engine, whose callback replies to the same stored message. A second request
 * made before the first finishes replaces mJsMessage and mFilePath, so replies go to the newer
 * message. preview keeps its own cached path list in mPaths and replies at once.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.perms.storage.StoragePermsPlugin;
import com.iflytek.mobilex.utils.AndroidVersion;
import com.iflytek.mobilex.utils.ScreenUtils;
import com.iflytek.mobilex.utils.UriUtil;
import com.lzy.imagepicker.ImageDataHolder;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageBrowseActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Name: ImagePlugin
 * @Description: 图片插件
 */
public class ImagePlugin extends HydraPlugin implements ImageDisposer.CallbackListener {

    /**
     * Log tag used when the storage permission check is logged.
     */
    private static final String PLUGIN_NAME = ImagePlugin.class.getSimpleName();

    private static final String PARAM_INDEX = "index";
    private static final String PARAM_PATHS = "paths";
    private static final String PARAM_LANDSCAPE = "isLandScape";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_QUALITY = "quality";
    private static final String PARAM_LIMIT_DURATION = "limitDuration";
    private static final String PARAM_LIMIT_SIZE = "limitSize";
    private static final String ACTION_RECORD_VIDEO = "recordVideo";

    /**
     * Request codes that let onActivityResult tell the gallery picker, photo capture and video
     * capture apart.
     */
    private static final int PROF_REQUEST = 10001;
    private static final int CAMERA_REQUEST = 10000;
    private static final int VIDEO_REQUEST = 10002;

    /**
     * Permission request codes; TAKE_PHOTO asks for camera and storage together, the other two ask
     * for one permission each.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 100;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 101;
    private static final int REQUEST_PERMISSION_SDCARD = 102;

    private static final String PREFER_KEY_NAME = "cc_image_dir";

    /**
     * Error code registered in the static block with a localized message; choose sends it with
     * DEF_MAX_COUNT as the argument.
     */
    public static final int IMAGE_COUNT_OVERSTEP = 70051;

    public static final String DEFAULT_IMAGE_DIR = HydraConstants.ROOT_PATH + "image/";
    public static final String DEFAULT_VIDEO_DIR = HydraConstants.ROOT_PATH + "video/";

    /**
     * Capture file names use this pattern, so they have one-second resolution.
     */
    public static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

    /**
     * Both the default selection count and the largest count choose accepts.
     */
    private static final int DEF_MAX_COUNT = 10;
    private static final int DEF_MAX_SIZE = 2048;

    /**
     * Absolute path of the file the current capture should write to; startCameraActivity and the
     * capture handlers read it later.
     */
    private String mFilePath = null;
    private JsMessage mJsMessage;
    //存储预览图片的地址
    private ArrayList<String> mPaths = new ArrayList<>();

    static {
        ErrorMessage.add(IMAGE_COUNT_OVERSTEP, R.string.croods_image_count_overstep);
    }

    public ImagePlugin(HydraEngine engine) {
        super(engine);
        //初始化
        ImagePicker imagePicker = ImagePicker.getInstance();
        // ImagePicker is a singleton, so its loader is set again each time a plugin instance is
        // built.
        imagePicker.setImageLoader(new UILImageLoader());
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        return mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (REQUEST_PERMISSION_TAKE_PHOTO == requestCode) {
            // Both camera and storage must be granted; an array shorter than two, as an
            // interrupted request gives, counts as denied.
            if (grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
                sendError(mJsMessage, 60003);
                return;
            } else {
                startCameraActivity();
            }
        } else if (REQUEST_PERMISSION_SDCARD == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // takePhoto and recordVideo ask for storage alone when the camera is granted already
                if ("choose".equals(mJsMessage.action)) {
                    startImageGridActivity();
                } else {
                    startCameraActivity();
                }
            } else {
                sendError(mJsMessage, 60004);
            }
        } else if (REQUEST_PERMISSION_CAMERA == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraActivity();
            } else {
                sendError(mJsMessage, 60003);
            }
        }
    }

    /**
     * 预览图片
     *
     * @param jsMessage
     */
    public void preview(JsMessage jsMessage) throws JSONException {
        // Without storage permission the request goes to StoragePermsPlugin and no reply is sent
        // to this message.
        if (!hasPermission()) {
            execStaticPlugin();
            return;
        }
        JSONObject json = jsMessage.parameters;
        // paths may be left out only when an earlier preview has already filled mPaths.
        if (json.isNull(PARAM_PATHS) && mPaths.isEmpty()) {
            sendError(jsMessage, 20004, PARAM_PATHS);
            return;
        }
        if (json.isNull(PARAM_INDEX)) {
            sendError(jsMessage, 20004, PARAM_INDEX);
            return;
        }
        boolean isLandScape = false;

        // 未传入paths时沿用上一次预览的图片地址
        ArrayList<String> paths = json.isNull(PARAM_PATHS)
                ? new ArrayList<String>()
                : parseImagePaths(json.getJSONArray(PARAM_PATHS));
        // A non-empty array replaces the cached list; an omitted or empty one keeps it. E.g. a
        // first call with paths [a, b], then a call with no paths and index 1, shows b.
        if (paths.isEmpty() == false) {
            mPaths.clear();
            for (String path : paths) {
                mPaths.add(UriUtil.fromCrossURL(path));
            }
        }

        // Still empty here means an empty array was passed with nothing cached.
        if (mPaths.isEmpty()) {
            sendError(jsMessage, 20003, PARAM_PATHS);
            return;
        }
        int index = json.getInt(PARAM_INDEX);
        // index must address mPaths; with two paths only 0 and 1 pass.
        if (index < 0 || index >= mPaths.size()) {
            sendError(jsMessage, 20003, PARAM_INDEX);
            return;
        }
        if (json.isNull(PARAM_LANDSCAPE) == false) {
            isLandScape = json.getBoolean(PARAM_LANDSCAPE);
        }
        startPreviewActivity(mPaths, index, isLandScape);
        // Success is reported as soon as the browser is started, not when the user closes it.
        sendResult(jsMessage,JsResult.success());
    }

    /**
     * 启动预览图片的界面
     *
     * @param paths
     * @param initPos
     * @param isLandScape
     */
    private void startPreviewActivity(ArrayList<String> paths, int initPos, boolean isLandScape) {
        Intent intent = new Intent(mContext, ImageBrowseActivity.class);
        // The path list goes through the ImageDataHolder singleton under a fixed key; only the
        // position and the orientation flag travel in the intent.
        ImageDataHolder.getInstance().saveImages("extra_image_items", paths);
        intent.putExtra("selected_image_position", initPos);
        intent.putExtra(PARAM_LANDSCAPE, isLandScape);
        mContext.startActivity(intent);
    }

    private ArrayList<String> parseImagePaths(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * 选择本地图片
     *
     * @param jsMessage
     */
    public void choose(JsMessage jsMessage) {
        // Storage is checked first, as in preview; the message is stored only after that check
        // passes.
        if (!hasPermission()) {
            execStaticPlugin();
            return;
        }
        mJsMessage = jsMessage;
        JSONObject object = jsMessage.parameters;
        // A missing or non-integer count falls back to DEF_MAX_COUNT; counts outside 1..10 are
        // rejected, e.g. 12 replies IMAGE_COUNT_OVERSTEP with 10.
        int count = DEF_MAX_COUNT;
        try {
            count = object.getInt(PARAM_COUNT);
        } catch (JSONException e) {
            //do nothing
        }
        if (count <= 0 || count > DEF_MAX_COUNT) {
            sendError(jsMessage, IMAGE_COUNT_OVERSTEP, DEF_MAX_COUNT);
            return;
        }
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setSelectLimit(count);
        // Picker settings live on the shared singleton, so they are set again on every call.
        imagePicker.setShowCamera(false);
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startImageGridActivity();
        } else {
            requestPermissions(REQUEST_PERMISSION_SDCARD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private void startImageGridActivity() {
        Intent intent = new Intent(mContext, ImageGridActivity.class);
        // The selection comes back to onActivityResult under PROF_REQUEST.
        startActivityForResult(intent, PROF_REQUEST);
    }

    /**
     * 拍照
     *
     * @param jsMessage
     */
    public void takePhoto(JsMessage jsMessage) {
        if (!hasPermission()) {
            execStaticPlugin();
            return;
        }
        mJsMessage = jsMessage;
        // Only the timestamped path is built here; the capture app creates the file. A null file
        // means the directory could not be made.
        String path = getImageDir();
        File file = createFile(path, ".jpg");
        if (null == file) {
            sendError(jsMessage, 30005, path);
            return;
        }
        // Before API 23 the camera is probed by opening it, since a runtime check always passes
        // there.
        if (AndroidVersion.isBeforeMarshmallow() && !hasCameraPermission()) {
            sendError(jsMessage, 60003);
            return;
        }
        // Stored before any permission request because startCameraActivity may run later from
        // onRequestPermissionsResult.
        mFilePath = file.getAbsolutePath();

        // 1: 已有相机权限, 8: 已有存储权限
        int check = (hasPermission(Manifest.permission.CAMERA) ? 1 : 0) | (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 8 : 0);
        switch (check) {
            case 0x00:
                requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 0x01:
                requestPermissions(REQUEST_PERMISSION_SDCARD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 0x08:
                requestPermissions(REQUEST_PERMISSION_CAMERA, new String[]{Manifest.permission.CAMERA});
                break;
            case 0x09:
                startCameraActivity();
                break;
            default:
                break;
        }
    }

    /**
     * 录制视频
     *
     * @param jsMessage
     */
    public void recordVideo(JsMessage jsMessage) {
        // Same flow as takePhoto but with the video directory and an .mp4 name; the action name
        // later makes startCameraActivity record video.
        if (!hasPermission()) {
            execStaticPlugin();
            return;
        }
        mJsMessage = jsMessage;
        String path = getVideoDir();
        File file = createFile(path, ".mp4");
        if (null == file) {
            sendError(jsMessage, 30005, path);
            return;
        }
        if (AndroidVersion.isBeforeMarshmallow() && !hasCameraPermission()) {
            sendError(jsMessage, 60003);
            return;
        }
        mFilePath = file.getAbsolutePath();

        int check = (hasPermission(Manifest.permission.CAMERA) ? 1 : 0) | (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 8 : 0);
        switch (check) {
            case 0x00:
                requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 0x01:
                requestPermissions(REQUEST_PERMISSION_SDCARD, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case 0x08:
                requestPermissions(REQUEST_PERMISSION_CAMERA, new String[]{Manifest.permission.CAMERA});
                break;
            case 0x09:
                startCameraActivity();
                break;
            default:
                break;
        }
    }

    private void startCameraActivity() {
        // Photo or video is decided from the stored message, because this can run from a
        // permission callback that has no message of its own.
        boolean isVideo = ACTION_RECORD_VIDEO.equals(mJsMessage.action);
        JSONObject param = mJsMessage.parameters;
        Intent intent = new Intent();
        if (isVideo) {
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            if (!param.isNull(PARAM_QUALITY)) {
                try {
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, param.getInt(PARAM_QUALITY));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!param.isNull(PARAM_LIMIT_DURATION)) {
                try {
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, param.getInt(PARAM_LIMIT_DURATION));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!param.isNull(PARAM_LIMIT_SIZE)) {
                try {
                    // limitSize is given in megabytes; e.g. 5 becomes 5 * 1024 * 1024 = 5242880
                    // bytes, and the long last factor makes the result a long.
                    intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, param.getInt(PARAM_LIMIT_SIZE) * 1024 * 1024L);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The capture app writes into mFilePath through a Uri made by UriUtil, so the handler
            // finds the result at that path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtil.getUriFromFile(mContext, new File(mFilePath)));
            startActivityForResult(intent, VIDEO_REQUEST);
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtil.getUriFromFile(mContext, new File(mFilePath)));
            startActivityForResult(intent, CAMERA_REQUEST);
        }
    }

    private File createFile(String path, String suffix) {
        // Returns null only when the directory is missing and cannot be created; otherwise returns
        // a path named by the current time plus the suffix.
        File dir = new File(path);
        File file = null;
        if (dir.exists() || dir.mkdirs()) {
            SimpleDateFormat format = new SimpleDateFormat(DEFAULT_FORMAT);
            String fileName = format.format(new Date()) + suffix;
            file = new File(path, fileName);
        }
        return file;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and the result code 1004 count as success; anything else, including a
        // cancel, replies 10007.
        if (Activity.RESULT_OK != resultCode && 1004 != resultCode) {
            sendError(mJsMessage, 10007);
        } else {
            switch (requestCode) {
                case PROF_REQUEST:
                    handleProfRequest(data);
                    break;
                case CAMERA_REQUEST:
                    handleCameraRequest();
                    break;
                case VIDEO_REQUEST:
                    handleVideoRequest();
                    break;
                default:
                    break;
            }
        }
        // The base class gets every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getImageDir() {
        return DEFAULT_IMAGE_DIR;
    }

    private String getVideoDir() {
        return DEFAULT_VIDEO_DIR;
    }

    private void handleProfRequest(Intent data) {
        // A missing result list is reported with sendResult and code 99999, not through sendError.
        ArrayList<String> images = data.getStringArrayListExtra("extra_result_items");
        if (null == images) {
            sendResult(mJsMessage, 99999, "ImagePlugin choose null paths");
            return;
        }
        // The picker's original-image flag is passed on as the disposer's second argument.
        boolean origin = data.getBooleanExtra("isOrigin", false);
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), origin, images, this);
        // Output is bounded by DEF_MAX_SIZE and by the screen's width and height.
        info.setMaxSize(DEF_MAX_SIZE);
        int[] screen = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(screen[0]);
        info.setTargetHeight(screen[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        // The disposer runs through the engine, and its outcome reaches callback.
        mEngine.submit(disposer);
    }

    private void handleCameraRequest() {
        // A photo passes false and the single stored path instead of a list.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), false, mFilePath, this);
        info.setMaxSize(DEF_MAX_SIZE);
        int[] screen = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(screen[0]);
        info.setTargetHeight(screen[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    private void handleVideoRequest() {
        // A video passes true, uses the video directory and reads the same stored path.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getVideoDir(), true, mFilePath, this);
        info.setMaxSize(DEF_MAX_SIZE);
        int[] screen = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(screen[0]);
        info.setTargetHeight(screen[1]);
        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    private boolean hasCameraPermission() {
        // Opening the camera and writing back its own parameters fails when access is blocked; any
        // exception gives false, and the camera is released whichever way it ends.
        Camera camera = null;
        boolean cameraEnabled = false;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            cameraEnabled = true;
        } catch (Exception e) {
            cameraEnabled = false;
        }
        if (camera != null) {
            camera.release();
        }
        return cameraEnabled;
    }

    @Override
    public void callback(int code, String msg) {
        if (JsResult.CODE_SUCCESS == code) {
            sendResult(mJsMessage, code, msg);
        } else {
            sendError(mJsMessage, code, msg);
        }
    }

    /**
     * Unlike hasPermission(String), this checks storage through ActivityCompat on every API level
     * and logs the outcome.
     */
    private boolean hasPermission() {
        int permissionResult = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HydraLog.d(PLUGIN_NAME, "Request permission result:" + permissionResult);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Loads StoragePermsPlugin by name and constructs it; the new instance is not kept, and a
     * missing class leaves clazz null so nothing is made.
     */
    private void execStaticPlugin() {
        Class<?> clazz;
        try {
            clazz = Class.forName(StoragePermsPlugin.class.getCanonicalName());
        } catch (ClassNotFoundException e) {
            HydraLog.w(e.getMessage());
            clazz = null;
        }
        createPlugin(clazz);
    }

    /**
     * Builds a plugin only if clazz extends HydraPlugin and has a constructor taking HydraEngine,
     * made accessible even if private; any failure is logged and null returned.
     */
    private HydraPlugin createPlugin(Class<?> clazz) {
        HydraPlugin plugin = null;
        if (clazz != null) {
            try {
                if (HydraPlugin.class.isAssignableFrom(clazz)) {
                    Constructor<?> constructor = clazz.getDeclaredConstructor(HydraEngine.class);
                    if (!constructor.isAccessible()) {
                        constructor.setAccessible(true);
                    }
                    plugin = (HydraPlugin) constructor.newInstance(mEngine);
                }
            } catch (Exception e) {
                HydraLog.e("Error create plugin with class: " + clazz + ", error:" + e.getMessage());
                HydraLog.e(e);
            }
        }
        return plugin;
    }
}
