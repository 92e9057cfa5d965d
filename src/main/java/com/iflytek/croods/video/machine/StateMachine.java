/*
 * Routes UI clicks, activity lifecycle calls and video-view callbacks to whichever IState is
 * current, so each state decides how to react. setState swaps the current state under one lock and
 * then schedules the controller to auto-hide on the main looper. create() sets the video URI and
 * enters Prepare, which gives every later call a state to dispatch to. User actions either cancel
 * the hide timer or restart it. isPlaying and isLocked come from the type of the current state
 * rather than from stored flags.
 */
package com.iflytek.croods.video.machine;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.iflytek.croods.video.view.VideoView;
import com.iflytek.logger.UnicLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.videolan.libvlc.MediaPlayer;

public class StateMachine implements VideoView.Callback {

	public static final String TAG = "StateMachine";

	/**
	 * Delay in milliseconds before hideController runs; each screenTouched call restarts this
	 * countdown.
	 */
	private static final int AUTO_HIDDEN_TIME = 5000;

	VideoView vodkaVideo;

	Handler uiHandler;

	private IState mCurrentState;

	/**
	 * Every dispatch and the swap in setState hold this lock, so a handler never runs while the
	 * current state is being replaced.
	 */
	private Object mLocker = new Object();

	private boolean mFullScreen = false;

	private View mPanelView;

	public StateMachine(VideoView video, View controller) {
		this.vodkaVideo = video;
		this.mPanelView = controller;
		this.vodkaVideo.addCallback(this);
		// Bound to the main looper, so the hide runnable runs on the UI thread whatever thread
		// built this object.
		uiHandler = new Handler(Looper.getMainLooper());
	}

	// 将毫秒显示为 mm:ss格式，当大于1小时则显示为 HH:mm:ss格式
	public static String getTimeDisplayString(long millis) {
		// Example: 90,000 ms prints "01:30" and 3,600,001 ms prints "01:00:00"; exactly one hour
		// is not greater, so it keeps mm:ss.
		String pattern = "mm:ss";
		if (millis > 60 * 60 * 1000) {
			pattern = "HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		// GMT keeps the local zone offset out, so the millis format as an elapsed duration.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(millis);
	}

	public View findViewById(int resId) {
		if (mPanelView != null) {
			return mPanelView.findViewById(resId);
		}
		return null;
	}

	/**
	 * With destroy false the old state gets no onStateDestroy call and simply stops receiving
	 * events.
	 */
	public void setState(IState state, boolean destroy) {
		synchronized (mLocker) {
			UnicLog.i(
					TAG,
					"From "
							+ (mCurrentState == null ? "EMPTY" : mCurrentState
									.getClass().getSimpleName()) + " To "
							+ state.getClass().getSimpleName());
			IState old = mCurrentState;
			mCurrentState = state;
			// The new state is created before the old one is destroyed, so the old state's cleanup
			// runs after the new state is already current.
			mCurrentState.onStateCreate();
			if (destroy) {
				if (old != null) {
					old.onStateDestroy();
				}
			}
		}
		// Runs outside the lock, so every transition shows the controller for another
		// AUTO_HIDDEN_TIME before it hides.
		addHiddenRunnable();
	}

	private Runnable mHiddenRunnable = new Runnable() {

		@Override
		public void run() {
			hideController();
		}
	};

	private void hideController() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onControllerHidden();
			}
		}
	}

	public void toggleController() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onControllerToggle();
			}
		}
	}

	/**
	 * removeCallbacks drops every pending post of this runnable, not just the latest one.
	 */
	void removeHiddenRunnable() {
		uiHandler.removeCallbacks(mHiddenRunnable);
	}

	void addHiddenRunnable() {
		uiHandler.postDelayed(mHiddenRunnable, AUTO_HIDDEN_TIME);
	}

	public void setState(IState state) {
		setState(state, true);
	}

	public void create(Uri uri) {
		vodkaVideo.setVideoURI(uri);
		setState(new Prepare(this));
	}

	/**
	 * Cancels the hide timer without restarting it, so the controller stays up unless the state's
	 * handler schedules it again.
	 */
	public void clickLock() {
		removeHiddenRunnable();
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onLockClicked();
			}
		}
	}

	public boolean isFullScreen() {
		return mFullScreen;
	}

	/**
	 * Only records the flag and restarts the hide timer; changing the actual layout is left to the
	 * caller.
	 */
	public void clickFullScreen(boolean full) {
		screenTouched();
		mFullScreen = full;
	}

	public void onPause() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onActivityPause();
			}
		}
	}

	public void onDestroy() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onActivityDestroy();
			}
		}
	}

	/**
	 * Has no null check and no lock, so it requires a current state, set by create() or setState,
	 * before it is called.
	 */
	public void setSavedTime(int progress) {
		mCurrentState.setSavedTime(progress);
	}

	public void clickClose() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onCloseClicked();
			}
		}
	}

	public void screenTouched() {
		removeHiddenRunnable();
		addHiddenRunnable();
	}

	public void onStop() {
		removeHiddenRunnable();
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onStop();
			}
		}
	}

	public void clickPlay() {
		removeHiddenRunnable();
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onPlayClicked();
			}
		}
	}

	public void dragSeek(int progress) {
		screenTouched();
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onSeekDragged(progress);
			}
		}
	}

	/**
	 * A paused video counts as playing; the check reads the state without taking the lock.
	 */
	public boolean isPlaying() {
		return mCurrentState instanceof Play || mCurrentState instanceof Pause;
	}

	public boolean isLocked() {
		return mCurrentState instanceof Locked;
	}

	@Override
	public void stateChanged() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onMediaPlayerStateChaged();
			}
		}
	}

	@Override
	public void updateProgress() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onProgressUpdate();
			}
		}
	}

	@Override
	public void onMediaPlayerEvent(MediaPlayer.Event event) {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onMediaPlayerEvent(event);
			}
		}
	}

	@Override
	public void onHardwareAccelerationError() {
		synchronized (mLocker) {
			if (mCurrentState != null) {
				mCurrentState.onHardwareAccelerationError();
			}
		}
	}

}
