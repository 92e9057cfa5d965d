/*
 * Plays a media URI through a LibVLC MediaPlayer onto this SurfaceView and exposes it through
 * MediaController.MediaPlayerControl. start builds a fresh player on the shared LibVLC instance,
 * attaches this view as its video output and plays. stopPlayback detaches the view, drops the
 * listeners and hands the old player to a background StopThread that stops and releases it. LibVLC
 * reports back through onNewLayout, which stores the video geometry and resizes the view against
 * its parent, and through onEvent, which updates the seek and pause flags, restores a saved
 * position once playing, and forwards everything to registered Callback objects. Position events
 * pass through a handler that keeps only a weak reference to the view, so progress callbacks fire
 * at most about twice a second.
 */
package com.iflytek.croods.video.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.MediaController;

import com.iflytek.croods.video.props.WeakHandler;
import com.iflytek.croods.video.vlc.VLCInstance;
import com.iflytek.croods.video.vlc.VLCOptions;
import com.iflytek.logger.UnicLog;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * 
 * @Description:播放View
 */

public class VideoView extends SurfaceView implements MediaController.MediaPlayerControl,
		IVLCVout.Callback, MediaPlayer.EventListener {
	private static final String TAG = VideoView.class.getName();
	private static final int SHOW_PROGRESS = 0;
	/**
	 * Minimum gap in milliseconds between two progress callbacks sent from VideoHandler for
	 * SHOW_PROGRESS.
	 */
	private static final int REFRESH_TIME_INTERVAL = 500;
	private static final int LOADING_TIME_INTERVAL = 500;

	// surface scaling mode
	private int mCurrentSize;
	/**
	 * Values for mCurrentSize, matched in the switch of changeSurfaceLayout; the field starts at
	 * 0, which selects best fit.
	 */
	private final static int SURFACE_BEST_FIT = 0;
	private final static int SURFACE_FIT_HORIZONTAL = 1;
	private final static int SURFACE_FIT_VERTICAL = 2;
	private final static int SURFACE_FILL = 3;
	private final static int SURFACE_16_9 = 4;
	private final static int SURFACE_4_3 = 5;
	private final static int SURFACE_ORIGINAL = 6;
	/**
	 * Source used by the next start; setting it does not affect a player that is already running.
	 */
	private Uri mVideoUri;
	private int mTotalTime = 0;
	private long mLastChangeTime = -1;
	/**
	 * Position in milliseconds to seek to on the next Playing event; 0 means no pending seek, and
	 * it is cleared once applied.
	 */
	private int mSaveTime = 0;
	private boolean mIsAudioTrack = false;

	/**
	 * Geometry reported by onNewLayout; all zero before the first layout, which makes
	 * changeSurfaceLayout return early.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Sample aspect ratio as numerator and denominator; equal values are treated as square pixels.
	 */
	private int mSarNum;
	private int mSarDen;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;

	private Handler mHandler = null;

	/**
	 * Listeners for state, progress, hardware errors and every player event; addCallback keeps
	 * each one only once.
	 */
	private final ArrayList<Callback> mCallbacks = new ArrayList<>();

	/**
	 * Current player, null until the first start and replaced by each later start.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Both flags stay false until the player sends SeekableChanged or PausableChanged.
	 */
	private boolean mSeekable;
	private boolean mPausable;
	private int mBufferPercentage;
	/**
	 * acquireWakeLock and releaseWakeLock act only when this is non-null.
	 */
	private PowerManager.WakeLock mWakeLock;

	public VideoView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		init();
	}

	/**
	 * The four-argument SurfaceView constructor exists only from API 21, and the two- and
	 * three-argument constructors route through it.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, 0);
		init();
	}

	public VideoView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Register callback to be invoked when media player state changed.
	 * 
	 * @param cb
	 *            callback
	 */
	public synchronized void addCallback(Callback cb)
	{
		// The contains check keeps a callback from being notified twice per event.
		if (!mCallbacks.contains(cb))
		{
			mCallbacks.add(cb);
		}
	}

	private void init()
	{
		// The handler reaches this view only through a weak reference, so queued messages do not
		// keep it alive.
		mHandler = new VideoHandler(this);
		SurfaceHolder holder = getHolder();
		holder.setKeepScreenOn(true);
	}


	/**
	 * Forwards pointer input to LibVLC's video output; it is ignored before the first start.
	 */
	public void sendMouseEvent(int action, int button, int x, int y)
	{
		if(mMediaPlayer == null)
		{
			return;
		}
		mMediaPlayer.getVLCVout().sendMouseEvent(action, button, x, y);
	}

	public void changeSurfaceLayout(int viewGroupWidth, int viewGroupHeight)
	{
		// -1 is what onNewLayout passes when the parent is not a View, so nothing is resized.
		if(viewGroupHeight == -1 || viewGroupWidth == -1)
		{
			return;
		}
		if (mMediaPlayer != null)
		{
			// LibVLC gets the window size even when the resize below is skipped.
			mMediaPlayer.getVLCVout().setWindowSize(viewGroupWidth, viewGroupHeight);
		}

		double surfaceWidthTemp = viewGroupWidth;
		double surfaceHeightTemp = viewGroupHeight;

		// A zero-area parent, or no video size yet, leaves the current layout unchanged.
		if (surfaceWidthTemp * surfaceHeightTemp == 0 || mVideoWidth * mVideoHeight == 0)
		{
			UnicLog.e(TAG, "Invalid surface size");
			return;
		}
		// An orientation mismatch is only logged; the layout still proceeds.
		if ((viewGroupWidth > viewGroupHeight && mVideoWidth < mVideoHeight)
				|| (viewGroupWidth < viewGroupHeight && mVideoWidth > mVideoHeight))
		{
			UnicLog.i(TAG, "viewWidht/viewHeight not measure videoWidth&videoHeight");
		}

		double videoWidthTemp;
		double videoRatio;
		if (mSarDen == mSarNum)
		{
			// No indication about the density, assuming 1:1.
			videoWidthTemp = mVideoVisibleWidth;
			videoRatio = mVideoVisibleWidth / (double)mVideoVisibleHeight;
		} else
		{
			// Use the specified aspect ratio.
			videoWidthTemp = mVideoVisibleWidth * (double)mSarNum / mSarDen;
			// For example, a visible size of 720x576 with SAR 16:15 gives a width of 768 and a
			// ratio of 768/576 = 1.333.
			videoRatio = videoWidthTemp / mVideoVisibleHeight;
		}
		double surfaceRatio = surfaceWidthTemp / surfaceHeightTemp;

		switch (mCurrentSize)
		{
			// Letterbox inside the parent. For a 1080x1920 parent, surfaceRatio is 0.5625, which is
			// less than 1.333, so the width stays 1080 and the height becomes 1080/1.333 = 810.
			case SURFACE_BEST_FIT:
				if (surfaceRatio < videoRatio)
				{
					surfaceHeightTemp = surfaceWidthTemp / videoRatio;
				} else
				{
					surfaceWidthTemp = surfaceHeightTemp * videoRatio;
				}

				break;
			// Width fills the parent and the height follows the video ratio, so it may overflow
			// the parent vertically.
			case SURFACE_FIT_HORIZONTAL:
                surfaceHeightTemp = surfaceWidthTemp / videoRatio;
				break;
			// Height fills the parent and the width follows the video ratio, so it may overflow
			// horizontally.
			case SURFACE_FIT_VERTICAL:
				surfaceWidthTemp = surfaceHeightTemp * videoRatio;
				break;
			// Keeps the parent size, stretching the picture to any ratio.
			case SURFACE_FILL:
				break;
			// Largest 16:9 box inside the parent, whatever the video's own ratio.
			case SURFACE_16_9:
				if (surfaceRatio < 16.0 / 9.0)
				{
					surfaceHeightTemp = surfaceWidthTemp / (16.0 / 9.0);
				} else
				{
					surfaceWidthTemp = surfaceHeightTemp * (16.0 / 9.0);
				}

				break;
			case SURFACE_4_3:
				if (surfaceRatio < 4.0 / 3.0)
				{
					surfaceHeightTemp = surfaceWidthTemp / (4.0 / 3.0);
				} else
				{
					surfaceWidthTemp = surfaceHeightTemp * (4.0 / 3.0);
				}

				break;
			// Uses the aspect-corrected visible size and ignores the parent size.
			case SURFACE_ORIGINAL:
				surfaceHeightTemp = mVideoVisibleHeight;
				surfaceWidthTemp = videoWidthTemp;
				break;
			default:
				break;
		}
		ViewGroup.LayoutParams lparams = getLayoutParams();
		// Scales from the visible size up to the full buffer size so that cropped borders fall
		// outside the box; for example, a 1088-high buffer with 1080 visible rows turns a height
		// of 810 into 816, and ceil rounds any fraction up.
		lparams.width = (int)Math.ceil(surfaceWidthTemp * mVideoWidth / mVideoVisibleWidth);
		lparams.height = (int)Math.ceil(surfaceHeightTemp * mVideoHeight / mVideoVisibleHeight);
		setLayoutParams(lparams);
		invalidate();
	}

	/**
	 * Create a media player on the shared LibVLC instance.
	 */
	private MediaPlayer newMediaPlayer()
	{
		// Every player shares the LibVLC instance from VLCInstance.get and takes its audio output
		// from VLCOptions.
		MediaPlayer mediaPlayer = new MediaPlayer(VLCInstance.get());
		mediaPlayer.setAudioOutput(VLCOptions.getAout());
		return mediaPlayer;
	}

	/**
	 * Set the video uri from a path string.
	 * 
	 * @param path
	 */
	public void setVideoPath(String path)
	{
		mVideoUri = Uri.parse(path);
	}

	public void setVideoURI(Uri uri)
	{
		mVideoUri = uri;
	}

	@Override
	public void start()
	{
		// An earlier player is torn down only when its views are still attached; otherwise the
		// reference is simply replaced.
		if (mMediaPlayer != null && mMediaPlayer.getVLCVout().areViewsAttached())
		{
			stopPlayback();
		}
		mMediaPlayer = newMediaPlayer();

		UnicLog.d(TAG, "Play hashcode:" + mMediaPlayer.hashCode());
		final IVLCVout ivlcVout = mMediaPlayer.getVLCVout();
		// The callback is registered before attachViews so the first onNewLayout and
		// onSurfacesCreated reach this view.
		ivlcVout.addCallback(this);
		ivlcVout.setVideoView(this);
		ivlcVout.attachViews();
		// mVideoUri must already be set through setVideoPath or setVideoURI.
		Media m = new Media(VLCInstance.get(), mVideoUri);

		VLCOptions.setMediaOptions(m, getContext(), 1);
		mMediaPlayer.setMedia(m);
		// After setMedia the player holds its own reference, so the local Media is released here.
		m.release();
		changeAudioFocus(true);
		// The listener is set before play so that the opening events reach onEvent.
		mMediaPlayer.setEventListener(this);
		mMediaPlayer.play();
	}

	@Override
	public void pause()
	{
		// Ignored until the player has reported that it can pause.
		if (mPausable)
		{
			mMediaPlayer.pause();
		}
	}

    /**
     * Milliseconds to restore when playback next reaches Playing, for example after a restart.
     */
    public void setSavedTime(int savedTime) {
        mSaveTime = savedTime;
    }

    public int getSavedTime() {
        return mSaveTime;
    }

	public void resume()
	{
		// Expects an earlier start, since mMediaPlayer is read directly; a player whose views are
		// detached is rebuilt from mVideoUri.
		if (mMediaPlayer.getVLCVout().areViewsAttached())
		{
			mMediaPlayer.play();
		} else
		{
			start();
		}
	}

	public void stop()
	{
		// Listeners are notified after teardown, so they read the stopped state.
		stopPlayback();
		fireStateChanged();
		fireProgressUpdate();
		changeAudioFocus(false);
	}

	private void stopPlayback()
	{
		if (mMediaPlayer != null)
		{
			final IVLCVout vout = mMediaPlayer.getVLCVout();
			// Removing the callback and detaching first stops layout calls reaching this view
			// while the player shuts down.
			vout.removeCallback(this);
			vout.detachViews();

			mMediaPlayer.setEventListener(null);

			Media m = mMediaPlayer.getMedia();
			if (m != null)
			{
				m.setEventListener(null);
				m.release();
			}

			// The blocking stop and release run off the calling thread; mMediaPlayer still points
			// to the old player afterwards.
			new StopThread(mMediaPlayer).start();
		}

		// Drops pending SHOW_PROGRESS messages so no progress fires after the stop.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void release()
	{
		stopPlayback();
		changeAudioFocus(false);
		releaseWakeLock();
	}

@Override
	public int getDuration()
	{
		// Length in milliseconds, or 0 once the player is released; needs a started player.
		return !mMediaPlayer.isReleased() ? (int)mMediaPlayer.getLength() : 0;
	}

	@Override
	public int getCurrentPosition()
	{
		return !mMediaPlayer.isReleased() ? (int)mMediaPlayer.getTime() : 0;
	}

	@Override
	public void seekTo(int pos)
	{
		// Seeks only when the player reports itself seekable; otherwise the request is dropped.
		if (mMediaPlayer.isSeekable())
		{
			// The length is read from the player: mTotalTime is set only in onNewLayout, which may
			// come after the first Playing event and never comes for audio. An unknown length (0 or
			// less) leaves the target as is.
			int length = (int)mMediaPlayer.getLength();
			if (length > 0 && pos > length)
				pos = length;
			mMediaPlayer.setTime(pos);
		}
	}

	@Override
	public boolean isPlaying()
	{
		return mMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage()
	{
		return mBufferPercentage;
	}

	@Override
	public boolean canPause()
	{
		return mPausable;
	}

	@Override
	public boolean canSeekBackward()
	{
		return mSeekable;
	}

	@Override
	public boolean canSeekForward()
	{
		return mSeekable;
	}

	@Override
	@TargetApi(18)
	public int getAudioSessionId()
	{
		// Returns LibVLC's current audio track id from getAudioTrack.
		return mMediaPlayer.getAudioTrack();
	}

	@Override
	public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen)
	{
		mTotalTime = (int)mMediaPlayer.getLength();
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoVisibleWidth = visibleWidth;
		mVideoVisibleHeight = visibleHeight;
		mSarNum = sarNum;
		mSarDen = sarDen;
		UnicLog.i(
				TAG,
				"videoWidth:" + mVideoWidth + "&videoHeight:" + mVideoHeight + "&VideoVisibleWidth:" + mVideoVisibleWidth + "&VideoVisibleHeight:"
						+ mVideoVisibleHeight + "&sarNum:" + mSarNum + "&sarDen:" + mSarDen);
		// -1 tells changeSurfaceLayout that no parent size is known.
		int viewGroupWidth = -1;
		int viewGroupHeight = -1;
		ViewParent viewParent = getParent();
		if (viewParent instanceof View)
		{
			View parentView = (View)viewParent;
			// A parent that is not yet laid out reports 0, and changeSurfaceLayout then logs and
			// returns.
			viewGroupWidth = parentView.getWidth();
			viewGroupHeight = parentView.getHeight();
		}
		changeSurfaceLayout(viewGroupWidth, viewGroupHeight);
	}

	int getVideoWidth()
	{
		return mVideoWidth;
	}

	int getVideoHeight()
	{
		return mVideoHeight;
	}

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout)
	{
		UnicLog.i(TAG, "onSurfacesCreated");
	}

	/**
     * 停止播放线程
     *
     */
    private static class StopThread extends Thread
    {
		/**
		 * Holds its own reference so the view can start a new player while this one is being shut
		 * down.
		 */
		private MediaPlayer mPlayer;

        public StopThread(MediaPlayer mediaPlayer)
        {
            this.mPlayer = mediaPlayer;
        }

        @Override
        public void run()
        {
            // Skips a player that has already been released.
            if (mPlayer != null && !mPlayer.isReleased())
            {
                int hashCode = mPlayer.hashCode();
                // Order matters: detach the media, stop playback, then free the native player.
                mPlayer.setMedia(null);
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                UnicLog.d(TAG, "Stop thread " + hashCode + " finished.");
            }
        }
    }

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout)
	{
		UnicLog.i(TAG, "onSurfacesDestroyed");
	}

	@Override
	public void onHardwareAccelerationError(IVLCVout vlcVout)
	{
		UnicLog.i(TAG, "onHardwareAccelerationError");
		// Forwarded only to listeners; playback is left as it is.
		for (Callback cb : mCallbacks)
		{
			cb.onHardwareAccelerationError();
		}
	}

	/**
	 * The handler for progress update. Hander will be weak reference for View
	 * to avoid memory leak.
	 * 
	 */
	private static class VideoHandler extends WeakHandler<VideoView>
	{
		/**
		 * Starts at -1, so the first SHOW_PROGRESS always passes the interval check.
		 */
		private long lastUpdateTime = -1l;

		public VideoHandler(VideoView owner)
		{
			super(owner);
		}

		@Override
		public void handleMessage(Message msg)
		{
			VideoView video = getOwner();
			// The view has been garbage-collected, so the message is dropped.
			if (video == null)
			{
				return;
			}
			switch (msg.what)
			{
				case SHOW_PROGRESS:

					long now = System.currentTimeMillis();

					// With position events 200 ms apart, the events at 0 and 600 ms fire, so one
					// in three gets through; nothing fires when no callback is registered.
					if (video.mCallbacks.size() > 0 && now - lastUpdateTime > REFRESH_TIME_INTERVAL)
					{
						video.fireProgressUpdate();
						lastUpdateTime = now;
					}
					break;
			}
		}

	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}

	/**
	 * Acquire wake lock.
	 * 
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock != null && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	}

	private void changeAudioFocus(boolean acquire)
	{
	}

	/**
	 * Get player state.
	 */
	public int getPlayerState()
	{
		// Any Throwable, such as a NullPointerException before the first start, yields 5, which
		// translatePlayState names Stopped.
		int state;
		try
		{
			state = mMediaPlayer.getPlayerState();
		}
		catch (Throwable t)
		{
			UnicLog.e(TAG, t.getMessage(), t.getCause());
			state = 5;
		}
		return state;
	}

	@Override
	public void onEvent(MediaPlayer.Event event)
	{
		switch (event.type)
		{
			case MediaPlayer.Event.Playing:
                UnicLog.i(TAG, "MediaPlayer.Event.Playing");
                // The saved seek runs once and is then cleared, so Playing after a pause does not
                // jump back.
                if(mSaveTime != 0){
                    seekTo(mSaveTime);
                    mSaveTime = 0;
                }
				fireStateChanged();
				fireProgressUpdate();
				changeAudioFocus(true);
				acquireWakeLock();
				break;
			case MediaPlayer.Event.Paused:
				UnicLog.i(TAG, "MediaPlayer.Event.Paused");
				fireStateChanged();
				fireProgressUpdate();
				releaseWakeLock();
				break;
			case MediaPlayer.Event.Stopped:
				UnicLog.i(TAG, "MediaPlayer.Event.Stopped");
				fireStateChanged();
				fireProgressUpdate();
				releaseWakeLock();
				changeAudioFocus(false);
				break;
			// No stateChanged here; listeners see the end only through onMediaPlayerEvent and
			// updateProgress.
			case MediaPlayer.Event.EndReached:
				UnicLog.i(TAG, "MediaPlayer.Event.EndReached");
				fireProgressUpdate();
				releaseWakeLock();
				changeAudioFocus(false);
				break;
			case MediaPlayer.Event.EncounteredError:
				UnicLog.i(TAG, "MediaPlayer.Event.EncounteredError");
				fireStateChanged();
				fireProgressUpdate();
				releaseWakeLock();
				break;
			case MediaPlayer.Event.PositionChanged:
                // Only queues a message; the handler throttles the actual progress callbacks.
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
				break;
			case MediaPlayer.Event.SeekableChanged:
				UnicLog.i(TAG, "MediaPlayer.Event.SeekableChanged");
				mSeekable = event.getSeekable();
				break;
			case MediaPlayer.Event.PausableChanged:
				UnicLog.i(TAG, "MediaPlayer.Event.PausableChanged");
				mPausable = event.getPausable();
				break;
			case MediaPlayer.Event.Vout:
				UnicLog.i(TAG, "MediaPlayer.Event.Vout");
				break;
			default:
				break;
		}
		// Every event, handled above or not, goes to each listener after the local handling.
		for (Callback cb : mCallbacks)
		{
			cb.onMediaPlayerEvent(event);
		}
	}

	/**
	 * fire playing state change with player state.
	 */
	private void fireStateChanged()
	{
		for (Callback cb : mCallbacks)
		{
			cb.stateChanged();
		}
	}

	/**
	 * fire progress update.
	 */
	private void fireProgressUpdate()
	{
		for (Callback cb : mCallbacks)
		{
			cb.updateProgress();
		}
	}

	/**
	 * The interface for media player callback. Included surface callback,
	 * playing state callback and progress update callback.
	 * 
	 */
	public interface Callback
	{
		/**
		 * Called on Playing, Paused, Stopped and errors, and from stop.
		 */
		void stateChanged();

		/**
		 * Also called from throttled position changes, so it may run often while playing.
		 */
		void updateProgress();

		void onHardwareAccelerationError();

		void onMediaPlayerEvent(MediaPlayer.Event event);
	}

	/**
	 * Maps a numeric player state to a name; 2 and any value not listed give "unknown".
	 */
	private static String translatePlayState(int state)
	{
		String result = "unknown";
		switch (state)
		{
			case 0:
				result = "NothingSpecial";
				break;

			case 1:
				result = "Opening";
				break;
			case 3:
				result = "Playing";
				break;

			case 4:
				result = "Paused";
				break;
			case 5:
				result = "Stopped";
				break;
			case 6:
				result = "Ended";
				break;

			case 7:
				result = "Error";
				break;
			case 8:
				result = "MAX";
				break;
		}
		return result;
	}

	/**
	 * Names a LibVLC event type; types not listed, such as Buffering's neighbours outside this
	 * switch, give "UNKNOWN".
	 */
	private static String translateType(int type)
	{
		String result = "UNKNOWN";
		switch (type)
		{
			case MediaPlayer.Event.MediaChanged:
				result = "MEDIA-CHANGED";
				break;

			case MediaPlayer.Event.Opening:
				result = "OPENING";
				break;
			case MediaPlayer.Event.Buffering:
				result = "BUFFERING";
				break;
			case MediaPlayer.Event.Playing:
				result = "PLAYING";
				break;

			case MediaPlayer.Event.Paused:
				result = "PAUSED";
				break;
			case MediaPlayer.Event.Stopped:
				result = "STOPPED";
				break;

			case MediaPlayer.Event.EncounteredError:
				result = "ENCOUNTERED-ERROR";
				break;
			case MediaPlayer.Event.Vout:
				result = "VOUT";
				break;
			case MediaPlayer.Event.ESAdded:
				result = "ES-ADDED";
				break;
			case MediaPlayer.Event.ESDeleted:
				result = "ES-DELETED";
				break;
			case MediaPlayer.Event.PausableChanged:
				result = "PAUSABLE-CHANGED";
				break;
			case MediaPlayer.Event.SeekableChanged:
				result = "SEEKABLE-CHANGED";
				break;
			case MediaPlayer.Event.PositionChanged:
				result = "POSITION-CHANGED";
				break;
			case MediaPlayer.Event.TimeChanged:
				result = "TIME-CHANGED";
				break;
			case MediaPlayer.Event.EndReached:
				result = "END-REACHED";
				break;
		}
		return result;
	}
}
