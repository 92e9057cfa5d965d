/*
 * Shows a VodkaView video player as an overlay inside a FrameLayout container and drives it from
 * host lifecycle calls and from the player's own listener callbacks. start(VodkaParams) records
 * the activity's requested orientation, creates and adds the view once, sets its source and plays
 * it. onStop stores a resume position in shared preferences and stops playback. onStart reads that
 * position back, clears it when positive and restarts playback. onCloseButtonClick restores
 * orientation, system bars and brightness, removes the view and notifies the VideoStateListener.
 * mLocker guards both the creation and the teardown of mVodkaView.
 */
package com.iflytek.plugin.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.iflytek.croods.utils.BrightnessUtils;
import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.croods.video.view.VodkaView;
import com.iflytek.hydra.framework.plugin.additional.video.VodkaParams;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.PreferencesUtils;

public class PopupVideo implements VodkaView.OnVodkaListener {

	private VodkaView mVodkaView = null;
	/**
	 * Fallback height-to-width ratio used when the requested size is rejected; for example, a 1080
	 * px wide screen gives (int)(1080 * 0.5625) = 607 px.
	 */
	private float mVideoRatio = 0.5625f;
	// 保存view的宽和高
	private int mViewWidth;
	/**
	 * The margins are applied when the view is attached and again when it leaves fullscreen, so
	 * the windowed position survives a fullscreen round trip.
	 */
	private int mTopMargin, mLeftMargin;
	private int mViewHeight;

	private static final String TAG = PopupVideo.class.getSimpleName();
	private ViewGroup mRootView;
	private static final String VIDEO_RESUME_TIME = "VIDEO_RESUME_TIME";
	/**
	 * Held while the view is checked and created in attachVodkaIfNeed and while it is destroyed in
	 * onCloseButtonClick.
	 */
	private Object mLocker = new Object();
	private Activity mActivity = null;
	/**
	 * Cleared after the first brightness gesture, so the resync with system brightness runs once
	 * per PopupVideo instance.
	 */
	private boolean mIsFirstBrightnessGesture = true;
	private ContentObserver mNavigationResolver = null;
	/**
	 * Overwritten by each start(VodkaParams) and reset to -1 by onStop; close and exit from
	 * fullscreen request this value back.
	 */
	private int mPrevOrientation = -1;
	private VideoStateListener mVideoListener = null;

	// 用于通知插件视频状态
	public interface VideoStateListener {
		void onClose();
	}

	public PopupVideo(Activity context, ViewGroup container,
			VideoStateListener videoListener) {
		mRootView = container;
		mActivity = context;
		mVideoListener = videoListener;
	}

	/**
	 * The view is attached with FrameLayout.LayoutParams margins, so a player is only created when
	 * the container is a FrameLayout.
	 */
	public boolean isRootWrapped() {
		return mRootView instanceof FrameLayout;
	}

	/**
	 * 返回键处理，返回是否拦截了back按钮
	 */
	public boolean onBackPressed() {
		// Returns false only when no player exists. In fullscreen, back only leaves fullscreen;
		// otherwise it closes the player completely.
		if (mVodkaView == null)
			return false;

		if (mVodkaView.isFullScreen()) {
			mVodkaView.reverseScreen();
		} else {
			onCloseButtonClick();
		}
		return true;
	}

	public void start(VodkaParams params) {
		UnicLog.i(TAG, params.toString());
		mPrevOrientation = mActivity.getRequestedOrientation();
		// An existing view is stopped and then reused, because attachVodkaIfNeed returns early and
		// keeps that view's original size and position.
		if (mVodkaView != null)
			mVodkaView.stop();
		// The rest of this method needs mVodkaView to be set; the plugin checks isRootWrapped
		// before it posts this call.
		attachVodkaIfNeed(params);
		String url = params.getVideoUrl();
		String name = params.getVideoName();
		String backName = params.getBackName();
		if (TextUtils.isEmpty(backName)) {
			// A null name falls back to the file name taken from the URL, and backName is passed
			// only when it is non-empty.
			mVodkaView.setVideoURI(Uri.parse(url),
					name == null ? FileUtils.getFileName(url) : name);
		} else {
			mVodkaView.setVideoURI(Uri.parse(url),
					name == null ? FileUtils.getFileName(url) : name, backName);
		}
		if (params.isFullScreen())
			mVodkaView.reverseScreen();
		mVodkaView.start();
	}

	/**
	 * 浏览器容器已启动
	 */
	public void onStart() {
		if (mVodkaView == null)
			return;

		// 判断SharedPreference中是否保存了最后播放时间，如果有，从此处开始播放
		int resumeTime = PreferencesUtils.getInt(mActivity,
				VIDEO_RESUME_TIME, 0);
		// Receives 0 when no position was saved.
		mVodkaView.setSavedTime(resumeTime);

		// 清除SharedPreference中的最后播放时间
		if (resumeTime > 0)
			PreferencesUtils.putInt(mActivity, VIDEO_RESUME_TIME, 0);

		start();
	}

	public void start() {
		if (mVodkaView == null)
			return;
		mVodkaView.start();
	}

	/**
	 * 浏览器容器已停止
	 */
	public void onStop() {
		if (mVodkaView == null)
			return;
		int lastPlayTime = mVodkaView.getCurrentPosition();
		int duration = mVodkaView.getLength();
		int seekStep = 2000;
		// If less than 5000 ms remain, the resume point is reset to 0. Otherwise playback resumes
		// 2000 ms early, but not before 0. For example, stopping at 60000 of 120000 saves 58000.
		int remain = (duration - lastPlayTime);
		if (remain < 5 * 1000) {
			lastPlayTime = 0;
		} else {
			lastPlayTime = Math.max(0, lastPlayTime - seekStep);
		}

		// Only seekable media save a position; for other media any earlier saved value stays in
		// preferences.
		if (mVodkaView.isSeekable()) {
			PreferencesUtils.putInt(mActivity, VIDEO_RESUME_TIME,
					lastPlayTime);
		}
		mVodkaView.stop();
		mPrevOrientation = -1;
	}

	/**
	 * The requested size is kept only if both sides are positive and fit the screen. Otherwise the
	 * view spans the screen width at mVideoRatio; for example, width 2000 on a 1080 px screen
	 * becomes 1080 x 607.
	 */
	private void initViewSize(int width, int height) {
		int[] screenSize = ScreenUtils.getScreenSize(mActivity);
		boolean isValid = width > 0 && height > 0 && width <= screenSize[0]
				&& height <= screenSize[1];
		if (isValid) {
			mViewWidth = width;
			mViewHeight = height;
		} else {
			mViewWidth = screenSize[0];
			mViewHeight = (int) (mViewWidth * mVideoRatio);
		}
	}

	/**
	 * Both coordinates must lie in the inclusive range from 0 to the screen size. If either one
	 * fails, both margins reset to 0; for example, (-1, 200) becomes (0, 0).
	 */
	private void initViewPosition(int xPosition, int yPosition) {
		int[] screenSize = ScreenUtils.getScreenSize(mActivity);
		boolean isValid = xPosition >= 0 && yPosition >= 0
				&& xPosition <= screenSize[0] && yPosition <= screenSize[1];
		if (isValid) {
			mLeftMargin = xPosition;
			mTopMargin = yPosition;
		} else {
			mLeftMargin = 0;
			mTopMargin = 0;
		}
	}

	private void attachVodkaIfNeed(VodkaParams params) {
		if (!isRootWrapped()) {
			UnicLog.i(TAG, "Cannot create VodkaView.");
			return;
		}

		if (mVodkaView != null) {
			return;
		}

		// 初始化视频尺寸
		initViewSize(params.getViewWidth(), params.getViewHeight());
		// 初始化视频位置
		initViewPosition(params.getxPosition(), params.getyPosition());

		// The check is repeated under the lock, so two callers that passed the first null check
		// still create only one view.
		synchronized (mLocker) {
			if (mVodkaView != null) {
				return;
			}
			mVodkaView = new VodkaView(mRootView.getContext());
			mVodkaView.setHeadShow(params.isHeadShow());
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
					mViewWidth, mViewHeight);

			// 个性化 左边距上边距
			layoutParam.leftMargin = mLeftMargin;
			layoutParam.topMargin = mTopMargin;
			mVodkaView.setVideoSize(mViewWidth, mViewHeight);

			// bringToFront keeps the player above the existing content in the frame, and
			// setClickable makes it consume touches instead of passing them to views underneath.
			mRootView.addView(mVodkaView, layoutParam);
			mVodkaView.setBackgroundColor(Color.BLACK);
			mVodkaView.bringToFront();
			mVodkaView.setClickable(true);
			mVodkaView.setOnVodkaListener(this);
		}
	}

	/**
	 * Reached from the player's close button, from onBackPressed and from the plugin. Repeat calls
	 * still restore state and notify the listener, even when the view is already null.
	 */
	@Override
	public void onCloseButtonClick() {
		// 加锁防止并发销毁view
		synchronized (mLocker) {
			mActivity.setRequestedOrientation(mPrevOrientation);
			dimStatusBar(false);
			initBrightnessTouch();
			if (mVodkaView != null) {
				mVodkaView.onDestroy();
				mRootView.removeView(mVodkaView);
				mVodkaView = null;
			}
			if (mVideoListener != null) {
				mVideoListener.onClose();
			}
		}
	}

	/**
	 * Sends the current system brightness to the activity through setBrightness, so later gesture
	 * offsets start from the system level.
	 */
	private void initBrightnessTouch() {
		// 取得当前亮度
		int brightness = BrightnessUtils.getSystemBrightness(mActivity);
		BrightnessUtils.setBrightness(mActivity, brightness);
	}

	public void onPause() {
		if (mVodkaView != null) {
			mVodkaView.onPause();
		}
	}

	@Override
	public float onBrightnessChanged(float brightnessOffset) {
		if (mIsFirstBrightnessGesture) {
			initBrightnessTouch();
			mIsFirstBrightnessGesture = false;
		}
		// The value that changeBrightness returns goes back to the player.
		return BrightnessUtils.changeBrightness(mActivity, brightnessOffset);
	}

	/**
	 * Fullscreen keeps the stored width and height, zeroes the margins and requests landscape.
	 * Leaving fullscreen restores the saved margins and mPrevOrientation.
	 */
	@Override
	public void onScreenButtonClick(boolean isFull) {
		if (isFull) {
			dimStatusBar(true);
			mActivity
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
					mViewWidth, mViewHeight);
			layoutParam.leftMargin = 0;
			layoutParam.topMargin = 0;
			mVodkaView.setLayoutParams(layoutParam);
		} else {
			dimStatusBar(false);
			mActivity.setRequestedOrientation(mPrevOrientation);
			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
					mViewWidth, mViewHeight);
			layoutParam.leftMargin = mLeftMargin;
			layoutParam.topMargin = mTopMargin;
			mVodkaView.setLayoutParams(layoutParam);
		}
	}

	private void dimStatusBar(boolean dim) {
		ScreenUtils.dimStatusAndNavBar(mActivity, dim);
	}
}
