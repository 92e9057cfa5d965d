/*
 * The fragment's whole view is a SurfaceView. The front camera is opened in onResume and released
 * in onPause. Preview starts only once both the camera and the surface exist, whichever of
 * onResume and surfaceCreated happens second. The frame callback may be set before or after the
 * camera opens, because it is kept in mPreviewCallback and also applied at once to an open camera.
 * Camera failures end the host activity with ERROR_CAMERA as its result code.
 */
package com.iflytek.croods.liveness.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * 前置摄像头预览界面：显示 640x480 的预览，并把每一帧 NV21 数据交给预览回调
 */
public class CameraOverlapFragment extends Fragment implements SurfaceHolder.Callback {

	// 摄像头打不开
	private static final int ERROR_CAMERA = 1002;

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private Camera.PreviewCallback mPreviewCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView preview = new SurfaceView(getActivity());
		preview.getHolder().addCallback(this);
		return preview;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// With no front-facing camera, getFrontCameraId returns 0, the first camera.
			mCamera = Camera.open(getFrontCameraId());
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPreviewSize(640, 480);
			parameters.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(parameters);
			// Rotates only what is shown on screen; frames given to the preview callback keep the
			// sensor's orientation.
			mCamera.setDisplayOrientation(90);
			// Applies a callback registered before the camera existed; null when none was set.
			mCamera.setPreviewCallback(mPreviewCallback);
			startPreview();
		} catch (RuntimeException e) {
			onErrorHappen(ERROR_CAMERA);
		}
	}

	@Override
	public void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release, so no frame reaches it after onPause.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private static int getFrontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return 0;
	}

	// 摄像头与预览画面都就绪时开始预览
	private void startPreview() {
		if (mCamera == null || mHolder == null) {
			return;
		}
		try {
			// Fails with IOException if the surface can't take the preview, which ends the
			// activity like an open failure.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			onErrorHappen(ERROR_CAMERA);
		}
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		// Kept so the next onResume applies it to the newly opened camera as well.
		mPreviewCallback = callback;
		if (mCamera != null) {
			mCamera.setPreviewCallback(callback);
		}
	}

	/**
	 * 出错时结束界面，错误码作为界面的返回结果；可在检测线程调用
	 */
	protected void onErrorHappen(final int error) {
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setResult(error);
				activity.finish();
			}
		});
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
