/*
 * Wraps a platform VideoView in a RelativeLayout and lays an inflated control panel over it, with
 * a play/pause button, seek bar, time labels, loading spinner, lock, expand and close buttons, and
 * a touch mask. Swipes on the mask go through a GestureDetector. The first clearly horizontal or
 * vertical scroll fixes the gesture type (seek, volume or brightness) until the finger lifts.
 * Starting playback spawns a background loop that copies the position to the seek bar every 100
 * ms, and a Handler check every 500 ms shows the spinner while the position stalls. Remote URLs
 * play through a shared caching proxy. The context is cast to Activity throughout, and the host
 * must call onPause, onResume and onDestroy.
 */
package com.iflytek.croods.video.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.iflytek.croods.utils.BrightnessUtils;
import com.iflytek.croods.video.R;
import com.iflytek.croods.video.utils.VideoUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoControlView extends RelativeLayout {

  /**
   * Seek bar scale: progress runs 0..100, so every progress value is a percentage of the duration,
   * as seekTo and the updater loop convert it.
   */
  private final int MAX_DURATION = 100;

  /**
   * Values held by gestureType; -1 means no gesture has been chosen yet for the current touch.
   */
  private final int GESTURE_PROGESS = 0;
  private final int GESTURE_VOLUME = 1;
  private final int GESTURE_BRIGHTNESS = 2;

  private AudioManager mAudioManager;
  private int mAudioMax;
  /**
   * Float so that small swipe steps add up between whole volume steps; it is cast to int only when
   * written to the stream.
   */
  private float mVol;

  private android.widget.VideoView mVideoView;

  private TextView mNameView = null;
  private TextView mConfigView;

  private View mHeadView = null;
  private View mBottomView;

  private View mExpandView;

  private ImageView mLockerView = null;

  private TextView mTotalTimeView;
  private TextView mCurrentTimeView;
  private SeekBar mSeekBar;

  private ProgressBar progressBar;

  private ImageView startView;
  private boolean mIsLocked;

  /**
   * Set from the headShow attribute in the constructor; decides whether the head bar is visible at
   * start.
   */
  private boolean mTopShown = false;
  private boolean mIsShowPanel = true;

  private int mTouchPosition;
  private float mTouchY;
  private float mInitTouchY;
  private float mTouchX;
  private int mSurfaceYDisplayRange;

  /**
   * Chosen by the first decisive scroll and reset on ACTION_UP in the mask listener. The updater
   * thread also reads it, so it stops writing the seek bar while the user drags.
   */
  private int gestureType = -1;

  private boolean isFullScreen = false;
  private int mOriginalWidth, mOriginalHeight;

  private Uri mUri;

  private String mVideoPath;

  private GestureDetector gestureDetector;

  final Handler handler = new Handler();

  /**
   * Static, so all instances in the process share one proxy server, created on first use by
   * getProxy.
   */
  private static HttpProxyCacheServer proxy;

  private CacheListener cacheListener;

  /**
   * Replaced on each play start and shut down on pause and in onDestroy.
   */
  private ExecutorService progressUpdater;

  public VideoControlView(final Context context, AttributeSet attrs) {
    super(context, attrs);

    // Receives the cached percentage of the URL registered in setVideoUrl; it shares the 0..100
    // scale of the seek bar and is shown as its secondary progress.
    this.cacheListener = new CacheListener() {

      @Override
      public void onCacheAvailable(File file, String url, int percentsAvailable) {
        changeCacheProgress(percentsAvailable);
      }
    };

    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    // The video view is added before the inflated panel, so the panel draws on top and gets
    // touches first.
    initVideoView();

    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.layout_video_control, this, false);
    addView(view);

    // Must run before initPanel, which sets the head bar's visibility from mTopShown; the
    // attribute is looked up without a namespace.
    if (attrs != null) {
      mTopShown = attrs
          .getAttributeBooleanValue(null, "headShow", mTopShown);
    }

    initPanel(view);
  }

  private void initVideoView() {
    mVideoView = new android.widget.VideoView(this.getContext());
    // The total time label is filled only once the player is prepared, when getDuration returns
    // the real length.
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        setDuration();
      }
    });

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
              LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(mVideoView, params);
  }

  private void initPanel(View view) {
    mHeadView = view.findViewById(R.id.croods_vodka_top);
    mHeadView.setVisibility(mTopShown ? VISIBLE : GONE);

    mConfigView = (TextView) view.findViewById(R.id.croods_vodka_cfg);
    mExpandView = view.findViewById(R.id.croods_vodka_expand);

    mNameView = (TextView) view.findViewById(R.id.croods_vodka_name);

    mLockerView = (ImageView) this.findViewById(R.id.croods_vodka_locker);

    view.findViewById(R.id.croods_vodka_close).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        closeVideo();
      }
    });

    startView = (ImageView) view.findViewById(R.id.croods_vodka_ctrl);
    mBottomView = view.findViewById(R.id.croods_vodka_bottom);

    mTotalTimeView = (TextView) view.findViewById(R.id.croods_vodka_end);
    mCurrentTimeView = (TextView) view.findViewById(R.id.croods_vodka_start);
    mSeekBar = (SeekBar) view.findViewById(R.id.croods_vodka_timeline);
    progressBar = (ProgressBar) view.findViewById(R.id.croods_vodka_loading);

    startView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        playVideo();
      }
    });

    mLockerView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleLock();
      }
    });

    mExpandView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isFullScreen) {
          expandScreen();
        } else {
          resetScreen();
        }
      }
    });

    // Only releasing the thumb seeks; moving it just changes the bar, so the player is not asked
    // to seek on every step.
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        seekTo(seekBar.getProgress());
      }
    });
    mSeekBar.setMax(MAX_DURATION);

    view.findViewById(R.id.croods_vodka_mask).setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // While locked the listener returns false and the detector sees nothing, so gestures are
        // off. Otherwise every event is consumed; on ACTION_UP a horizontal drag commits the bar's
        // preview position, then the gesture state and the volume or brightness label are cleared.
        if (!mIsLocked) {
          gestureDetector.onTouchEvent(event);
          if (event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureType == GESTURE_PROGESS) {
              seekTo(mSeekBar.getProgress());
            }
            gestureType = -1;
            mConfigView.setVisibility(GONE);
          } else {
            event.getAction();
          }
          return true;
        }
        return false;
      }
    });

    // A tap on the panel's root toggles the bars.
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        togglePanel();
      }
    });

    // Horizontal wins when |dx| > 2|dy| and vertical when |dy| > 2|dx|. A vertical scroll is split
    // by where the touch began: left half brightness, right half volume. For example, dx 10 and dy
    // 3 gives progress, while dx 3 and dy 10 at x 100 in a 1080 px view gives brightness. A
    // diagonal scroll leaves the type at -1, so a later scroll can still choose.
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (gestureType == -1) {
          if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
            gestureType = GESTURE_PROGESS;
            // Snapshot that changeProgress adds the drag offset to, so the seek bar moves relative
            // to where the drag began.
            currentProgress = mSeekBar.getProgress();
          } else if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
            if (e1.getX() < VideoControlView.this.getMeasuredWidth() / 2) {
              gestureType = GESTURE_BRIGHTNESS;
            } else {
              gestureType = GESTURE_VOLUME;
            }
          } else {
            gestureType = -1;
          }
        }

        switch (gestureType) {
          case GESTURE_PROGESS:
            Log.v("Test", "distanceX " + distanceX);
            // Uses the total offset from the touch start, not the per-event distanceX, because
            // changeProgress works from the fixed snapshot.
            adjustProgress(e1.getX() - e2.getX());
            break;
          case GESTURE_VOLUME:
            // distanceY is positive when the finger moves up, so swiping up raises volume or
            // brightness.
            adjustVolume(distanceY);
            break;
          case GESTURE_BRIGHTNESS:
            adjustBrightness(distanceY);
            break;
          default:
            return false;
        }
        return true;
      }
    });

  }

  /**
   * Turns the pixel step into a fraction of the view height; for example, 54 px in a 1080 px view
   * is 0.05.
   */
  private void adjustVolume(float distanceY) {
    changeVolume(distanceY / getMeasuredHeight());
  }

  private void adjustBrightness(float distanceY) {
    changeBrightness(distanceY / getMeasuredHeight());
  }

  /**
   * Every 40 px is one percent. Dragging 400 px to the right gives distanceX -400, which becomes
   * +10.
   */
  private void adjustProgress(float distanceX) {
    changeProgress((int) (-distanceX / 40));
  }

  int oldPosition;
  private int currentProgress;

  private void changeProgress(int value) {
    // Values of 0 and ±1 are ignored, so drags shorter than 80 px leave the bar alone. SeekBar
    // clamps the sum into 0..100.
    if (Math.abs(value) > 1) {
      int progress = currentProgress + value;
      mSeekBar.setProgress(progress);
    }
  }

  private void changeBrightness(float value) {
    WindowManager.LayoutParams params = ((Activity) this.getContext()).getWindow().getAttributes();

    // The window default is a negative "no override" value; the first adjustment then starts from
    // the system brightness. The 0.01 floor keeps the screen from going fully dark.
    if (params.screenBrightness < 0) {
      // The system value on its 0..255 scale becomes the window's 0..1 scale.
      params.screenBrightness = BrightnessUtils.getSystemBrightness((Activity) this.getContext()) / 255f;
    }
    params.screenBrightness += value;
    params.screenBrightness = Math.min(Math.max(params.screenBrightness, 0.01f), 1);
    ((Activity) this.getContext()).getWindow().setAttributes(params);

    // Two decimals after the point; for example, brightness 0.5 is shown as 50.00%.
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    mConfigView.setVisibility(VISIBLE);
    mConfigView.setText(
      getResources().getString(
        R.string.bright_percent,
        decimalFormat.format(params.screenBrightness * 100) + "%"
      )
    );
  }

  private void changeVolume(float value) {
    // Scales the height fraction into volume steps: with mAudioMax 15, a 0.05 step adds 0.05 * 500
    // / 15 ≈ 1.67. The result is then clamped to 0..mAudioMax.
    value = value * 500f / mAudioMax;
    mVol += value;
    mVol = Math.min(Math.max(mVol, 0), mAudioMax);

    /* Check w/ values reported by the audio manager to stop masking
     * of hardware volume key presses by this filter.
     */
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
    int realVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // If the stream reports a value other than mVol, the volume is set again with the system
    // volume UI shown. Because mVol is fractional, any non-whole value also compares unequal here.
    if (mVol != realVol) {
      mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, AudioManager.FLAG_SHOW_UI);
    }

    mConfigView.setVisibility(VISIBLE);
    // Percentage of the maximum; for example, mVol 7.5 of 15 shows 50%.
    mConfigView.setText(getResources().getString(R.string.volume_percent, ((int) (mVol * 100 / mAudioMax)) + "%"));
  }

  private void seekTo(int progress) {
    // Maps 0..100 to milliseconds; for example, a 200000 ms video at progress 25 seeks to 50000.
    int position = mVideoView.getDuration() * progress / 100;
    mVideoView.seekTo(position);
  }

  private void expandScreen() {
    isFullScreen = true;
    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
    // Kept for resetScreen, which puts the size back.
    mOriginalWidth = layoutParams.width;
    mOriginalHeight = layoutParams.height;
    // The result is used as width, then height.
    int[] screenSize = VideoUtil.getScreenSize(getContext());
    layoutParams.width = screenSize[0];
    layoutParams.height = screenSize[1];
    this.setLayoutParams(layoutParams);
    this.invalidate();
  }

  private void toggleLock() {
    if (mIsLocked) {
      unlockControl();
    } else {
      lockControl();
    }
  }

  private void togglePanel() {
    if (mIsShowPanel) {
      hidePanel();
    } else {
      showPanel();
    }
  }

  private void showPanel() {
    // When locked, the bars stay hidden and only the locker shows, so the user can still unlock.
    mIsShowPanel = true;
    if (!mIsLocked) {
      mBottomView.setVisibility(View.VISIBLE);
      mHeadView.setVisibility(View.VISIBLE);
    }
    mLockerView.setVisibility(VISIBLE);
  }

  private void hidePanel() {
    mIsShowPanel = false;
    if (!mIsLocked) {
      mBottomView.setVisibility(View.INVISIBLE);
      mHeadView.setVisibility(View.INVISIBLE);
    }
    mLockerView.setVisibility(View.INVISIBLE);
  }

  private void playVideo() {
    // The same button both starts and pauses, depending on the player's current state.
    if (!mVideoView.isPlaying()) {
      mVideoView.start();
      changeToPause();
      // One updater at a time: the one of an earlier play ends here, on pause and in onDestroy.
      if (progressUpdater != null) {
        progressUpdater.shutdownNow();
      }
      progressUpdater = Executors.newSingleThreadExecutor();
      progressUpdater.submit(new Runnable() {
        @Override
        public void run() {
          while (true) {
            // Views are changed only through runOnUiThread; the loop itself runs on the executor's
            // thread.
            if (mVideoView.isPlaying() && gestureType != GESTURE_PROGESS) {
              ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Integer percentage: 30000 ms of 120000 gives 25.
                  mSeekBar.setProgress(mVideoView.getCurrentPosition() * 100 / mVideoView.getDuration());
                  mCurrentTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getCurrentPosition()));
                }
              });
            }
            try {
              Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
              // shutdownNow interrupts the wait: the loop ends with its executor.
              return;
            }
          }
        }
      });


      final ProgressDialog dialog = new ProgressDialog(this.getContext());
      // Shows the loading indicator while playback position is stuck
      Runnable update = new Runnable() {
        @Override
        public void run() {
          // A position equal to the previous sample while playing counts as buffering and shows
          // the spinner. oldPosition holds the last sample across runs.
          int position = mVideoView.getCurrentPosition();
          if (oldPosition == position && mVideoView.isPlaying()) {
            progressBar.setVisibility(View.VISIBLE);
          } else {
            progressBar.setVisibility(View.GONE);
          }
          oldPosition = position;
          handler.postDelayed(this, 500);
        }
      };
      // The check of an earlier play is dropped, so only one reposts itself.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(update, 0);
    } else {
      // The pause branch stops the updater, and the bar keeps its last value.
      mVideoView.pause();
      changeToPlay();
      progressUpdater.shutdownNow();
    }
  }

  private void changeToPlay() {
    startView.setEnabled(true);
    startView.setImageResource(R.drawable.ic_play_circle);
  }

  private void changeToPause() {
    startView.setEnabled(true);
    startView.setImageResource(R.drawable.ic_pause_circle);
  }

  private void closeVideo() {
    ((Activity) getContext()).finish();
  }

  private void resetScreen() {
    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
    layoutParams.width = mOriginalWidth;
    layoutParams.height = mOriginalHeight;
    this.setLayoutParams(layoutParams);
    this.invalidate();
    isFullScreen = false;
  }

  public void setVideoPath(String videoPath) {
    // mVideoPath also keys the saved playback position.
    this.mVideoPath = videoPath;
    this.mVideoView.setVideoPath(videoPath);
  }

  private void setDuration() {
    mTotalTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getDuration()));
  }

  public void setVideoUri(Uri uri) {
    // Only a lowercase "http" or "https" scheme goes through the caching proxy. Every other scheme
    // is treated as a local path. A path that does not exist leaves the video unchanged.
    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
      setVideoUrl(uri.toString());
    } else {
      File file = new File(uri.getPath());
      if (file.exists()) {
        setVideoPath(uri.getPath());
      }
    }
  }

  public void setVideoUrl(String videoUrl) {
    this.mVideoPath = videoUrl;
    // The listener is registered under the original URL, but the VideoView gets the proxy's URL so
    // the data passes through the cache. mVideoPath keeps the original, so the key of the saved
    // position does not depend on the proxy address.
    HttpProxyCacheServer proxy = getProxy(getContext());
    proxy.registerCacheListener(this.cacheListener, mVideoPath);
    videoUrl = proxy.getProxyUrl(videoUrl);
    mVideoView.setVideoPath(videoUrl);
  }

  private void changeCacheProgress(int progress) {
    mSeekBar.setSecondaryProgress(progress);
  }

  /**
   * Stops all background work of this view: the cache callback, the updater thread and the pending
   * stall checks.
   */
  public void onDestroy() {
    HttpProxyCacheServer proxy = getProxy(getContext());
    proxy.unregisterCacheListener(this.cacheListener);
    if (progressUpdater != null) {
      progressUpdater.shutdownNow();
    }
    handler.removeCallbacksAndMessages(null);
  }

  /**
   * Saves the position after pausing, so the stored value is where playback stopped.
   */
  public void onPause() {
    mVideoView.pause();
    changeToPause();
    saveProgress();
  }

  /**
   * The position in ms is kept under a key that holds the video's path, so another video does not
   * take it.
   */
  private void saveProgress() {
    getContext().getSharedPreferences("Video", Context.MODE_PRIVATE)
      .edit()
      .putInt("progress" + mVideoPath, mVideoView.getCurrentPosition())
      .apply();
  }

  /**
   * Seeks back but does not start playback; the button shows play, and the user resumes.
   */
  public void onResume() {
    restoreProgress();
    changeToPlay();
  }

  private void restoreProgress() {
    int progress = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE).getInt("progress" + mVideoPath, 0);
    // Positions of 2000 ms or less count as the start and are not restored. Otherwise playback
    // resumes 2 s earlier; for example, a saved 65000 resumes at 63000.
    if (progress > 2000) {
      progress -= 2000;
      mVideoView.seekTo(progress);
    }
  }

  /**
   * Hides the bars but leaves the locker visible; the mask listener then ignores touches.
   */
  private void lockControl() {
    mIsLocked = true;
    mHeadView.setVisibility(View.INVISIBLE);
    mBottomView.setVisibility(View.INVISIBLE);
    mLockerView.setImageResource(R.drawable.ic_locked_circle);
  }

  private void unlockControl() {
    mIsLocked = false;
    mHeadView.setVisibility(View.VISIBLE);
    mBottomView.setVisibility(View.VISIBLE);
    mLockerView.setImageResource(R.drawable.ic_lock_circle);
  }

  /**
   * Touch handling based on raw screen coordinates. ACTION_DOWN records the start point, the
   * current volume and the position. ACTION_MOVE treats |dy/dx| > 2 as vertical, with the right
   * three-sevenths for volume, the left three-sevenths for brightness and the middle for neither.
   * Anything else is treated as a progress change.
   */
  private boolean handleTouch(MotionEvent event) {
    int surfaceWidth = this.getWidth();
    int surfaceHeight = this.getHeight();
    float density = VideoUtil.pxToDp(getContext(), surfaceWidth);

    // Computed once from the shorter side of the view and kept afterwards.
    if (mSurfaceYDisplayRange == 0) {
      mSurfaceYDisplayRange = Math.min(surfaceWidth, surfaceHeight);
    }

    float y_changed = 0;
    float x_changed = 0;

    if (mTouchX != -1f && mTouchY != -1f) {
      y_changed = event.getRawY() - mTouchY;
      x_changed = event.getRawX() - mTouchX;
    }

    float coef = Math.abs(y_changed / x_changed);
    float xgesturesize = ((x_changed / density) * 2.54f);
    Math.max(1, ((Math.abs(mInitTouchY - event.getRawY()) / density + 0.5f) * 2));

    int[] locationSurface = new int[2];
    mVideoView.getLocationOnScreen(locationSurface);
    int widthVideo = mVideoView.getWidth();
    int heightVideo = mVideoView.getHeight();
    Math.round((event.getRawX() - locationSurface[0]) * widthVideo / widthVideo);
    Math.round((event.getRawY() - locationSurface[1]) * heightVideo / heightVideo);

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        mTouchX = event.getRawX();
        mInitTouchY = mTouchY = event.getRawY();
        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mTouchPosition = mVideoView.getCurrentPosition();
        break;
      case MotionEvent.ACTION_MOVE:

        /* Mostly vertical: volume on the right side, brightness on the left side */
        if (coef > 2) {
          // Moves under 5% of that range return early without moving the reference point, so small
          // steps add up until they pass the threshold.
          if (Math.abs(y_changed / mSurfaceYDisplayRange) < 0.05) {
            return false;
          }
          mTouchY = event.getRawY();
          mTouchX = event.getRawX();
          if ((int) mTouchX > (surfaceWidth * 4 / 7)) {
            changeVolume(y_changed);
          }
          if ((int) mTouchX < surfaceWidth * 3 / 7) {
            changeBrightness(y_changed);
          }
        } else {
          changeProgress((int) xgesturesize);
        }
        break;
      default:
        return false;
    }
    return true;
  }

  private HttpProxyCacheServer getProxy(Context context) {
    // Creates the shared proxy on first call; later calls return it whatever context is passed.
    return proxy == null ? (proxy = newProxy(context)) : proxy;
  }

  private HttpProxyCacheServer newProxy(Context context) {
    return new HttpProxyCacheServer(context);
  }
}
