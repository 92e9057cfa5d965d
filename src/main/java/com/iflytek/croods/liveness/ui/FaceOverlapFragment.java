/*
 * Runs face liveness detection on camera preview frames, asking the user for a sequence of
 * motions. The preview callback copies each NV21 frame into mNv21 under that array's lock and
 * raises a ready flag. A worker thread started in onResume copies the frame into mTmp and calls
 * trackFaces, which passes it to the detector with the name of the motion at index mStatus. A
 * result of 1 moves to the next motion and -1 resets to the first, each reported to the listener.
 * The listener must be registered before onResume, because resetStatus calls it at once.
 */
package com.iflytek.croods.liveness.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.croods.liveness.util.Constants;
import com.iflytek.croods.liveness.util.DataController;
import com.iflytek.livenessdetection.LivenessDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 人脸光圈检测界面
 */
public class FaceOverlapFragment extends CameraOverlapFragment {
	private static final String TAG = "FaceOverlapFragment";
	private static final boolean DEBUG_PREVIEW = false;

	/**
	 * Set on the UI thread and read by the worker loop, so volatile; true ends the loop.
	 */
	private volatile boolean mIsKilled = false;
	/**
	 * Starts true, so no frame is copied or checked until startLiveness is called.
	 */
	private volatile boolean mPaused = true;

	/**
	 * Holds the latest preview frame and is also the lock shared by the preview callback and the
	 * worker.
	 */
	private byte[] mNv21;
	private volatile boolean mNV21DataIsReady = false;
	private byte[] mTmp;
	/**
	 * Index into mDetectList of the motion now expected; equal to its length once every motion has
	 * passed.
	 */
	private int mStatus = 0;

	private Thread mDetectThread;

	private int mFrameCount = 0;
	private long mStartTime;
	/**
	 * Passed to detectNV21; set to 1 by resetStatus and back to 0 after the next detection call.
	 */
	private int isRestart = 0;
	private long mBmpCount = 0;

	private String filePath;
	private String mCurrentTime;

	private LivenessDetector.Motion[] mDetectList;

	private OnLivenessCallBack mListener;
	public LivenessDetector mDetector;
	private List<byte[]> imageResult;
	/**
	 * Lets only the first accepted blink frame after each reset be stored.
	 */
	private boolean storeImageFlg = true;

	public interface OnLivenessCallBack {
		/**
		 * 动作认证回调
		 *
		 * @param action 当前动作值或检测结果码
		 * @param number 已完成的动作数
		 * */
		void onLivenessDetect(int action, int number);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		Intent intent = getActivity().getIntent();
		String motionSequence =
				intent.getStringExtra("com.iflytek.liveness.motionSequence");
		mDetectList = DataController.setDetectActionOrder(motionSequence);

		imageResult = new ArrayList<byte[]>();

		initStateAndPreviewCallBack();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A thread left running after onPause's one-second join is kept, and no second one is
		// started.
		if (mDetectThread != null && mDetectThread.isAlive()) {
			return;
		}

		startLivenessIfNeed();

		// 光圈状态重置,通知外部
		resetStatus(true);

		setTimeStamp(System.currentTimeMillis());

		mIsKilled = false;

		mDetectThread = new Thread() {
			@Override
			public void run() {
				// Polls the flags with no wait between checks.
				while (!mIsKilled) {
					if (mNV21DataIsReady && !mPaused) {
						if (mNv21 != null) {
							synchronized (mNv21) {
								// If mTmp is too small, it keeps its previous contents.
								if (mTmp != null && mTmp.length >= mNv21.length) {
									System.arraycopy(mNv21, 0, mTmp, 0, mNv21.length);
								}
								mNV21DataIsReady = false;
							}
						}
						// Checked again because stopLiveness may run while the frame is being
						// copied.
						if (!mPaused) {

							mBmpCount++;

							trackFaces();
						}
					}
				}
			}
		};
		mDetectThread.start();
	}


	/**
	 * 人脸检测完成时活体检测
	 **/
	private void trackFaces() {
		int detectState = 0;
		// When the detector is still null, this frame only initializes it; detectState stays 0, so
		// nothing advances.
		if (mDetector == null) {
			try {
				mDetector = LivenessDetector.getInstance();
				if (!mDetector.initDetector(getActivity().getApplication())) {
					onErrorHappen(1001);
				}
			} catch (Throwable e) {
				onErrorHappen(1001);
			}
		} else {
			try {
				// After every motion has passed, frames skip detection.
				if (mStatus < mDetectList.length) {
					String action = "";
					if (mDetectList[mStatus] == LivenessDetector.Motion.BLINK) {
						action = "BLINK";
					} else if (mDetectList[mStatus] == LivenessDetector.Motion.NOD) {
						action = "NOD";
					} else if (mDetectList[mStatus] == LivenessDetector.Motion.MOUTH) {
						action = "MOUTH";
					} else if (mDetectList[mStatus] == LivenessDetector.Motion.YAW) {
						action = "YAW";
					}

					// 如果是ATH-UL00，捕获到的NV21的图片需要进行顺时针旋转180度
					if (android.os.Build.MODEL.contains("ATH-UL00")) {
						mTmp = rotateYUV420Degree180(mTmp, 640, 480);
					}
					// Frame size is fixed at 640x480. Of the results, 1 advances the motion, -1
					// resets, and anything else is ignored below.
					detectState = mDetector.detectNV21(mTmp, 640,
							480, 6, action, isRestart);

					// 如果做的是眨眼动作，并且返回值表示当前帧是合法帧，则存储。
					if ("BLINK".equals(action) && detectState == 0 && storeImageFlg) {
						// 640*480*3/2 = 460800 bytes, the same size as mTmp, so the copy fills it.
						byte[] tempData = new byte[640*480*3/2];
						System.arraycopy(mTmp, 0, tempData, 0, mTmp.length);
						imageResult.add(tempData);
						storeImageFlg = false;
					}
					isRestart = 0;

				}
			} catch (Exception e) {
				// Any failure counts as 0, so the motion neither advances nor resets.
				e.printStackTrace();
				detectState = 0;
			}
		}

		if (DEBUG_PREVIEW) {
			debugFps();
			debugOutputLogInfo(detectState);
			debugOutputImageInfo();
		}
		if (detectState == 1) {

			if (mStatus >= mDetectList.length) {
				return;
			}
			mStatus++;
			// With three motions, the third pass makes mStatus 3, releases the detector and
			// reports ALL_PASSED; earlier passes announce the next motion.
			if (mStatus == mDetectList.length) {
				mDetector.deInitDetector();
				// 综合活体检测完成，通知外部
				mListener.onLivenessDetect(LivenessActivity.ALL_PASSED, mStatus);
			} else {
				restartDetect(true);

			}

		} else if (detectState == -1) {
		/* 取脸不稳定，重新检测 */
			resetStatus(false);
		}
	}

	@Override
	public void onPause() {
		// The worker is stopped, waiting at most one second, before the detector reference is
		// dropped.
		stopDetectThread();

		releaseLiveness();

		super.onPause();
	}

	public List<byte[]> getImageResult() {
		return imageResult;
	}

	private void initStateAndPreviewCallBack() {
		mStatus = 0;
		// NV21 at 640x480 is 307200 luma bytes plus 153600 interleaved chroma bytes.
		mNv21 = new byte[640 * 480 * 3 / 2];
		mTmp = new byte[640 * 480 * 3 / 2];

		setPreviewCallback(new Camera.PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				if (mPaused) {
					return;
				}
				if (mNv21 == null) {
					return;
				}
				synchronized (mNv21) {
					// A null frame or one larger than the buffer is dropped, and the ready flag
					// stays unchanged.
					if (data == null || mNv21.length < data.length) {
						return;
					}
					System.arraycopy(data, 0, mNv21, 0, data.length);
					mNV21DataIsReady = true;
				}

			}
		});
	}

	/**
	 * 旋转NV21数组。
	 * @param data 图像的NV21格式数据。
	 * @param imageWidth 图像宽
	 * @param imageHeight 图像高
	 * @return byte[]型。 旋转180度后图像的NV21格式数据。
	 */
	private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight){
		// The luma plane is reversed byte by byte. Chroma pairs are reversed in order, but the two
		// bytes in each pair keep their order so the interleaving holds. For a 2x2 image, luma
		// bytes 0-3 become 3,2,1,0 and the single pair at 4,5 stays.
		byte[] yuv = new byte[imageWidth*imageHeight*3/2];
		// Rotate the Y luma
		int i = 0;
		int count = 0;
		for(i = imageWidth*imageHeight-1; i>=0; i--){
			yuv[count] = data[i];
			count++;
		}
		// Rotate the U and V color components
		i = imageWidth*imageHeight*3/2-1;
		for(i = imageWidth*imageHeight*3/2-1; i>=imageWidth*imageHeight; i-=2){
			yuv[count++] = data[i-1];
			yuv[count++] = data[i];
		}
		return yuv;
	}


	private void startLivenessIfNeed() {
		if (mDetector == null) {
			try {
				mDetector = LivenessDetector.getInstance();
				if (!mDetector.initDetector(getActivity().getApplication())) {
					onErrorHappen(1001);
				}
			} catch (Throwable e) {
				onErrorHappen(1001);
			}
		}
	}

	/**
	 * 注销检测结束
	 */
	private void releaseLiveness() {
		// Only clears the reference; the detector is not de-initialized here.
		if (mDetector != null) {
			mDetector = null;
		}
	}

	private void stopDetectThread() {
		mIsKilled = true;

		if (mDetectThread != null) {
			try {
				mDetectThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports the motion now expected and how many have passed; mStatus must be below the list
	 * length.
	 */
	void restartDetect(boolean triggerCallback) {
		if (triggerCallback) {
			mListener.onLivenessDetect(mDetectList[mStatus].getValue(), mStatus);
		}
	}

	/**
	 * 重置检测状态：状态清零并清空已存图片，必要时通知外部.
	 *
	 * @param triggerCallback 是否触发外部的回调
	 */
	public void resetStatus(boolean triggerCallback) {

		setTimeStamp(System.currentTimeMillis());
		isRestart = 1;
		storeImageFlg = true;
		imageResult.clear();
		// 某种检测动作失败的回调
		if (mStatus > 0) {
			mListener.onLivenessDetect(LivenessActivity.MOTION_FAILED, mStatus);
			// After a failed motion, the first motion is always announced again, even when no
			// callback was asked for.
			triggerCallback = true;
		}

		mStatus = 0;
		restartDetect(triggerCallback);
	}

	public void registerLivenessDetectCallback(OnLivenessCallBack listener) {
		mListener = listener;
	}


	public void stopLiveness() {
		mPaused = true;

		// The worker increments this, so the next frame counts as 0 and is not saved by the debug
		// image output.
		mBmpCount = -1;
	}

	public void startLiveness() {
		mPaused = false;
	}

	// some debug here

	private void debugFps() {
		if (mFrameCount == 0) {
			mStartTime = System.currentTimeMillis();
		}
		++mFrameCount;
		long interval = System.currentTimeMillis() - mStartTime;
		// For example, 30 frames in 1200 ms logs 25.0 FPS, and the count restarts.
		if (interval > 1000) {
			Log.d(TAG, "onPreviewFrame FPS = " + ((float) (mFrameCount * 1000) / interval));
			mFrameCount = 0;
		}
	}

	private void setTimeStamp(long timeStamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-hhmmss");
		// Names the debug folder as the device model, a dash, then the formatted time.
		mCurrentTime = android.os.Build.MODEL;
		mCurrentTime += "-" + sdf.format(new Date(timeStamp));
	}

	private void debugOutputImageInfo() {
		// 存储目录 + model + 时间戳 + 检测动作
		filePath = Constants.storageFolder + mCurrentTime + "/";
		File folder = new File(filePath);
		if (!folder.exists()) {
			// mkdir creates only the last folder level.
			folder.mkdir();
		}

		String action = mDetectList[mStatus].name();
		filePath = filePath + action + "/";
		String imageName = "image" + mBmpCount + ".jpg";

		try {
			Bitmap bmp = DataController.convertNv21ToBmp(mTmp);
			if (mBmpCount > 0) {
				DataController.saveImageFile(filePath, bmp, imageName);
			}
		} catch (IOException e) {
			Log.d(TAG, "debug output image exception");
		}
	}

	private void debugOutputLogInfo(int status) {
		String logFilePath = Constants.storageFolder + mCurrentTime + "/";
		StringBuffer sb = new StringBuffer();
		// Asks for five measures and logs each on one line with the state.
		float[] measures = mDetector.livenessDetectionGetMeasures(5);
		sb.append("detectState = ").append(status).append(", ");
		sb.append("measuresCurr = ");
		sb.append(measures[0]).append(", ")
				.append(measures[1]).append(", ")
				.append(measures[2]).append(", ")
				.append(measures[3]).append(", ")
				.append(measures[4]).append("\n");
		writeStrToFile(sb.toString(), logFilePath + "detect_log.txt");
	}

	private void writeStrToFile(String str, String file) {
		try {
			// Opens in append mode, so each call adds one line to the log.
			FileWriter fw = new FileWriter(file, true);
			fw.write(str);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeToFile(byte[] data){
		try {
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator
					+ "liveness"+ File.separator+"11.txt";

			File file = new File(filePath);
			FileOutputStream fos = new FileOutputStream(file);

			try {
				fos.write(data);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
