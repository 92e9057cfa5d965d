/*
 * Opens the default camera in onResume and releases it in onPause; preview starts once both the
 * camera and the surface are ready, whichever comes last. Preview frames arrive on the main
 * thread, the one that opened the camera. Each frame's luminance plane goes to zxing's
 * QRCodeReader, and the first text decoded finishes the activity.
 */
package com.iflytek.croods.qrcode.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描界面：用 zxing 识别后置摄像头的预览帧，识别到时以 RESULT_OK 返回，内容在 extra "result"；
 * 用户返回为 RESULT_CANCELED，摄像头不可用时 RESULT_OK 不带内容
 */
public class ZbarActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String EXTRA_RESULT = "result";

    private final QRCodeReader mReader = new QRCodeReader();
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() takes the first back-facing camera and returns null when there is
            // none; the NullPointerException that follows is caught below like any other open
            // failure.
            mCamera = Camera.open();
            // Read once per open; every frame is decoded with this width and height.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    // 摄像头与预览画面都就绪时开始预览
    private void startPreview() {
        if (mCamera == null || mHolder == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can keep arriving between finish() and onPause, and those frames are ignored.
        if (isFinishing()) {
            return;
        }
        try {
            // The whole frame is the crop area, and only its first width * height bytes, the
            // luminance plane of the default NV21 format, are read.
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    mPreviewSize.width, mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false))))
                    .getText();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
            finish();
        } catch (ReaderException e) {
            // 这一帧没有可识别的二维码，等下一帧
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface creation may come before or after onResume, so both paths try to start the
        // preview.
        mHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }
}
