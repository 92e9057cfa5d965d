/*
 * Wraps one native liveness-detection engine behind a process-wide singleton. initDetector must
 * run first: it builds the JNI wrapper once and asks native code to load the models. detectNV21
 * and livenessDetectionGetMeasures forward to that wrapper, and return fallbacks while it is
 * absent. deInitDetector frees the native models but keeps the wrapper, so a later initDetector
 * reuses it and loads the models again.
 */
package com.iflytek.livenessdetection;

import android.content.Context;

public class LivenessDetector {


    private static LivenessDetector sInstance;

    private LivenessDetector() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the inner check
     * stops two threads that both saw null from each creating an instance.
     */
    public static LivenessDetector getInstance() {
        if (sInstance == null) {
            synchronized (LivenessDetector.class) {
                if (sInstance == null) {
                    sInstance = new LivenessDetector();
                }
            }
        }
        return sInstance;
    }

    private livenessDetectionInterface_jni livenessDetectionInterface;

    /**
     * 活体检测动作类型
     **/
    public enum Motion {

        /**
         * 眨眼
         **/
        BLINK(0),

        /**
         * 张嘴
         **/
        MOUTH(1),

        /**
         * 摇头
         **/
        YAW(2),

        /**
         * 点头
         **/
        NOD(3);

        private int mValue;

        private Motion(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * 活体检测初始化
     *
     * @param context
     * @return true 初始化成功, false 初始化失败
     */
    public boolean initDetector(Context context) {
        if (livenessDetectionInterface == null) {
            livenessDetectionInterface = new livenessDetectionInterface_jni(context);
        }
        // Each call runs native model loading again, even after an earlier success; only a native
        // return of 0 counts as success.
        if (livenessDetectionInterface.createHandleOrNot()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 释放活体检测
     */
    public void deInitDetector() {
        if (livenessDetectionInterface != null) {
            livenessDetectionInterface.livenessDetectionModelDeinit();
        }
    }

    /**
     * 活体检测，离线同步调用方法
     *
     * @param picData
     * @param imgWidth
     * @param imgHeight
     * @param orientation
     * @param motions
     * @param num
     * @return 检测结果，未初始化时返回 2
     */
    public int detectNV21(byte[] picData, int imgWidth, int imgHeight, int orientation, String motions, int num) {
        if (livenessDetectionInterface != null) {
            return livenessDetectionInterface.livenessDetectionGetLivenessResults(picData, imgWidth, imgHeight, orientation, motions, num);
        } else {
            // 未初始化
            return 2;
        }
    }


    /**
     * 获取活体检测信息
     */
    public float[] livenessDetectionGetMeasures(int type) {
        // Five zeros are the fallback when the detector was never initialised; otherwise the array
        // comes from native code with whatever length it returns.
        float[] mea = new float[5];
        if (livenessDetectionInterface != null) {
            mea = livenessDetectionInterface.livenessDetectionGetMeasures(type);
        }

        return mea;
    }

}
