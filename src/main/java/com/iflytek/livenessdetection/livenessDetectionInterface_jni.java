/*
 * Bridges Java to the native "liveness" library and prepares the model files it needs.
 * Construction copies two bundled asset models into the app's external files directory unless they
 * are already there. createHandleOrNot passes their paths to native model init and, on success,
 * pushes a fixed parameter array. The detector facade calls the remaining native methods only
 * after that init.
 */
package com.iflytek.livenessdetection;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class livenessDetectionInterface_jni {
    private static final String TAG = livenessDetectionInterface_jni.class.getSimpleName();

    private Context mContext;

    static {
        /* 加载动态库 */
        System.loadLibrary("liveness");
    }

    protected livenessDetectionInterface_jni(Context context) {
        mContext = context;
        // Copying runs under a lock on the class object, so two wrappers built at once on
        // different threads do not write the same model file at the same time.
        synchronized (getClass()) {
            copyAssets();
        }
    }


    protected boolean createHandleOrNot() {
        String eyeModelPath = getModelPath(MODEL_EYESTATE_MODEL_NAME);
        String detectModelPath = getModelPath(MODEL_DETECT_MODEL_NAME);
        // Either path can be null when the external files directory is unavailable; it is passed
        // to native code as is, and only a return of 0 counts as success.
        int ret = livenessDetectionModelInit(detectModelPath, eyeModelPath);
        if (ret == 0) {
            // 检测参数，共 16 项有效
            float[] params = new float[32];
            params[0] = 0.3f;
            params[1] = 0.2f;
            params[2] = 0.5556f;
            params[3] = 0.5f;
            params[4] = 1.0f;
            params[5] = 0.0f;
            params[6] = 10.0f;
            params[7] = 161.0f;
            params[8] = 28.0f;
            params[9] = 161.0f;
            params[10] = 1.3f;
            params[11] = 0.3f;
            params[12] = 20.0f;
            params[13] = 161f;
            params[14] = 320f;
            params[15] = 0.95f;
            // The array is passed together with the count 16; slots 16 to 31 are never set and
            // stay 0.0.
            livenessDetectionParamsInit(params, 16);
        }
        return ret == 0;
    }

    protected String getModelPath(String modelName) {
        // getExternalFilesDir(null) returns null when shared storage is unavailable, so callers
        // receive a null path in that case.
        File extDir = mContext.getApplicationContext().getExternalFilesDir(null);
        if(extDir != null){
            return extDir.getAbsolutePath() + File.separator + modelName;
        }
        return null;
    }

    private void copyAssets() {
        copyModelIfNeed(MODEL_EYESTATE_MODEL_NAME);
        copyModelIfNeed(MODEL_DETECT_MODEL_NAME);
    }

    private void copyModelIfNeed(String modelName) {
        String dstpath = getModelPath(modelName);
        if(dstpath != null) {
            File dstfile = new File(dstpath);
            // An existing file is kept even if its content differs from the asset; only a missing
            // file is copied.
            if (!dstfile.exists()) {
                try {
                    if (dstfile.exists()) {
                        dstfile.delete();
                    }
                    dstfile.createNewFile();
                    // Both streams are closed also when the copy fails.
                    try (InputStream is = mContext.getApplicationContext().getAssets().open(modelName);
                         FileOutputStream fos = new FileOutputStream(dstfile)) {
                        byte[] buffer = new byte[4096];
                        int readByte = 0;
                        // read returns -1 at end of stream, which ends the loop; each chunk of up
                        // to 4096 bytes is written as soon as it is read.
                        while ((readByte = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, readByte);
                        }
                    }
                } catch (IOException excep) {
                    // Deleting the half-written file lets the next construction retry the copy
                    // instead of keeping a truncated model.
                    dstfile.delete();
                    Log.e(TAG, excep.getLocalizedMessage(), excep);
                }
            }
        }
    }

    /* ---------------------------------  JNI native functions  ---------------------------------*/
    private native int livenessDetectionModelInit(String detectModelPath, String eyeModelPath);

    private native int livenessDetectionParamsInit(float []params, int num);

    protected native int livenessDetectionModelDeinit();

    protected native int livenessDetectionGetLivenessResults(byte[] imgData, int imgWidth, int imgHeight, int orientation, String motions, int num);

    protected native float[] livenessDetectionGetMeasures(int index);

    /**
     * 模型文件名
     */
    private final static String MODEL_EYESTATE_MODEL_NAME = "eyeStateGrayModel.irf";
    private final static String MODEL_DETECT_MODEL_NAME = "ifr_det_align.model";


}
