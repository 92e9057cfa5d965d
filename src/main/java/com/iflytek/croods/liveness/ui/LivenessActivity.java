/*
 * Puts a FaceOverlapFragment in R.id.liveness_preview and ties its detection to the activity
 * lifecycle, starting in onResume and stopping in onPause. The fragment reports each step from its
 * detection thread, and onLivenessDetect moves the step to the UI thread. There a motion index
 * updates the prompt and beeps unless the "soundNotice" extra is false; MOTION_FAILED shows the
 * failure text, and ALL_PASSED saves the first captured frame and finishes.
 */
package com.iflytek.croods.liveness.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.widget.TextView;

import com.iflytek.croods.liveness.R;
import com.iflytek.croods.liveness.util.DataController;

import java.io.IOException;
import java.util.List;

/**
 * 活体检测界面：按动作序列提示用户，全部通过后把眨眼时的一帧存为图像，以 RESULT_OK 返回；
 * 用户返回为 RESULT_CANCELED，出错时返回错误码
 */
public class LivenessActivity extends Activity implements FaceOverlapFragment.OnLivenessCallBack {

	// 活体图像的存储目录
	public static final String EXTRA_RESULT_PATH = "com.iflytek.liveness.resultPath";

	private static final String IMAGE_NAME = "liveness.jpg";
	// 检测结果码
	static final int ALL_PASSED = -2030043135;
	static final int MOTION_FAILED = -2030043134;

	private FaceOverlapFragment mFragment;
	private TextView mPrompt;
	private ToneGenerator mTone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liveness);
		mPrompt = (TextView) findViewById(R.id.liveness_prompt);
		if (getIntent().getBooleanExtra("soundNotice", true)) {
			// Created only when sound is on, which is the default when the extra is absent;
			// onDestroy and onLivenessDetect both check it for null.
			mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}
		mFragment = new FaceOverlapFragment();
		// 回调须在界面 onResume 之前注册
		mFragment.registerLivenessDetectCallback(this);
		getFragmentManager().beginTransaction().add(R.id.liveness_preview, mFragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFragment.startLiveness();
	}

	@Override
	protected void onPause() {
		mFragment.stopLiveness();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mTone != null) {
			mTone.release();
		}
		super.onDestroy();
	}

	// 在检测线程回调
	@Override
	public void onLivenessDetect(final int action, int number) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (action == ALL_PASSED) {
					finishWithImage();
				} else if (action == MOTION_FAILED) {
					mPrompt.setText(R.string.liveness_motion_failed);
				} else {
					// Any other action value indexes R.array.liveness_motions, so action 0 shows
					// the array's first prompt.
					mPrompt.setText(getResources().getStringArray(R.array.liveness_motions)[action]);
					if (mTone != null) {
						mTone.startTone(ToneGenerator.TONE_PROP_BEEP);
					}
				}
			}
		});
	}

	private void finishWithImage() {
		List<byte[]> images = mFragment.getImageResult();
		// With no captured frame nothing is written, but the activity still returns RESULT_OK.
		if (!images.isEmpty()) {
			try {
				// The frame is converted from 640x480 NV21 and written as liveness.jpg inside the
				// directory named by EXTRA_RESULT_PATH.
				DataController.saveImageFile(getIntent().getStringExtra(EXTRA_RESULT_PATH),
						DataController.convertNv21ToBmp(images.get(0)), IMAGE_NAME);
			} catch (IOException e) {
				// 没有图像时调用方报告生成失败
			}
		}
		setResult(RESULT_OK);
		finish();
	}
}
