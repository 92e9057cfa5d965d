/*
 * A RelativeLayout that stacks a VideoView under an inflated control panel and drives both from
 * touch gestures, two timers and the host activity's lifecycle. A horizontal drag on the mask
 * moves the seek bar and seeks on release. A vertical drag changes window brightness on the left
 * half and music volume on the right half. While playing, one timer mirrors the position into the
 * seek bar and another shows the loading spinner when the position stalls. http and https sources
 * play through a shared caching proxy whose progress fills the secondary seek bar. The host must
 * call onPause, onResume and onDestroy, which swap system and player volume and brightness and
 * save the position per path.
 */
package com.iflytek.croods.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.iflytek.croods.utils.BrightnessUtils;
import com.iflytek.croods.utils.ScreenUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;

/**
 * The context must be an Activity: the constructor and most methods cast getContext() to Activity
 * for the window, orientation and UI thread.
 */
public class VideoPlayView extends RelativeLayout {
    /* Playback Process Timer */
    private Timer mTimerProgress;
    /**
     * Posts seek bar and time updates every 100 ms; it is created and cancelled together with
     * mTimerProgress.
     */
    private TimerTask mTaskProgress;

    /**
     * Non-null only between play and pause; play creates it in the same branch as mTimerProgress.
     */
    private Timer mTimerBuffer;
    private TimerTask mTaskBuffer;

    /* control views for operation*/
    private TextView mTitleView;
    private VideoView mVideoView;
    private TextView mCurrentTimeView, mTotalTimeView;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private ImageView startView;
    private View mHeadLayout, mBottomLayout;
    private TextView mCloseView;
    private View mExpandControl;
    private TextView mConfigView = null;
    private ImageView mLockerView = null;

    /**
     * Position sampled by the buffer task on its previous run, 500 ms earlier.
     */
    private int mOldProgress;
    /**
     * While true the mask ignores gestures, and showPanel and hidePanel change only the locker
     * icon.
     */
    private boolean mIsLocked;
    private boolean mTopShown = false;
    /**
     * Highest STREAM_MUSIC index; the upper clamp for mVol and the divisor in the percent label.
     */
    private int mAudioMax;
    /**
     * Player volume kept as a float between 0 and mAudioMax; only its truncated int reaches the
     * AudioManager.
     */
    private float mVol;
    private boolean mIsShowPanel = true;//是否显示控制栏


    /*手势操作相关*/
    private int mGestureType = -1;
    /**
     * Seek bar max. The bar holds a percent, and seekTo and the progress task also use a literal
     * 100, so all three must stay equal.
     */
    private static final int PROGRESS_MAX_DURATION = 100;

    /**
     * -1 in mGestureType means no gesture has been classified yet for the current drag.
     */
    private static final int GESTURE_PROGRESS = 0;
    private static final int GESTURE_VOLUME = 1;
    private static final int GESTURE_BRIGHTNESS = 2;

    private boolean mIsFullScreen = false;
    /**
     * Layout size from before expandScreen, put back by resetScreen.
     */
    private int mOriginalWidth, mOriginalHeight;
    /* Progress for gesture operation*/
    private int mCurrentProgress = 0;
    private AudioManager mAudioManager;
    private GestureDetector mGestureDetector;
    /**
     * Besides the VideoView wrapper, setVideoUri calls this directly for an unsupported extension.
     */
    private MediaPlayer.OnErrorListener mErrorListener = null;
    private final Handler mHandler = new Handler();
    private OnVideoCloseListener mVideoCloseListener = null;
    /**
     * Part of the SharedPreferences key for the saved position, so each source keeps its own
     * position.
     */
    private String mVideoPath;

    /**
     * mAudioManager must exist before saveSystemVolumeAndBrightness reads the volume.
     * initVideoView runs before initPanel, so the video is the first child and the panel is drawn
     * above it. Throws NullPointerException when the audio service is missing.
     */
    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null == mAudioManager) {
            throw new NullPointerException("could not get audio manager service!");
        }
        // mVol starts from the current stream volume, so the first drag continues from it.
        mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Records the window brightness and volume that closeVideo and onPause put back.
        saveSystemVolumeAndBrightness();
        // Until a brightness gesture, the player's brightness is the window's own.
        mCurrBrightness = lastBrightness;
        initVideoView();
        initPanel(attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // because the keylistener will not take effective to its subviews.
        // so we hand it to mVideoView explicitly.
        super.setOnKeyListener(l);
        mVideoView.setOnKeyListener(l);
    }

    public void setOnVideoCloseListener(OnVideoCloseListener listener) {
        this.mVideoCloseListener = listener;
    }

    /**
     * The wrapper returns false, which under the MediaPlayer contract lets the completion listener
     * run as well, so an error also switches the button back to the play icon.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mErrorListener = listener;
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (null != mErrorListener) {
                    mErrorListener.onError(mp, what, extra);
                }
                return false;
            }
        });
    }

    /**
     * The VideoView is built in code to fill the parent and is added before the panel.
     */
    private void initVideoView() {

        mVideoView = new VideoView(getContext());
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is only read once the player is prepared.
                setDuration();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon changes here; the timers keep running, and the progress task skips
                // updates because nothing is playing.
                switchPlayControl(true);
            }
        });
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(mVideoView, lp);
    }

    private void initPanel(AttributeSet attrs) {
        // Inflated with attachToRoot false and then added, so the panel becomes the second child
        // on top of the video.
        ViewGroup panel = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_video_control, this, false);
        addView(panel);
        if (null != attrs) {
            // Reads the "headShow" attribute with no namespace, keeping false when it is absent.
            mTopShown = attrs.getAttributeBooleanValue(null, "headShow", mTopShown);
        }
        mHeadLayout = panel.findViewById(R.id.croods_vodka_top);
        mConfigView = panel.findViewById(R.id.croods_vodka_cfg);
        mExpandControl = panel.findViewById(R.id.croods_vodka_expand);
        mLockerView = findViewById(R.id.croods_vodka_locker);
        startView = panel.findViewById(R.id.croods_vodka_ctrl);
        mBottomLayout = panel.findViewById(R.id.croods_vodka_bottom);
        mTotalTimeView = panel.findViewById(R.id.croods_vodka_end);
        mCurrentTimeView = panel.findViewById(R.id.croods_vodka_start);
        mSeekBar = panel.findViewById(R.id.croods_vodka_timeline);
        mProgressBar = panel.findViewById(R.id.croods_vodka_loading);
        mTitleView = panel.findViewById(R.id.croods_vodka_name);
        mCloseView = panel.findViewById(R.id.croods_vodka_close);
        mCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
        startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts on the VideoView's real state, not on the icon it shows.
                if (!mVideoView.isPlaying()) {
                    play();
                } else {
                    pause();
                }
            }
        });
        mLockerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock();
            }
        });
        mExpandControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFullScreen) {
                    // expand video to full screen
                    expandScreen();
                } else {
                    // shrink video
                    resetScreen();
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The video seeks only when the thumb is released, not on each progress change.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int curr = seekBar.getProgress();
                seekTo(curr);
            }
        });
        mSeekBar.setMax(PROGRESS_MAX_DURATION);

        // A tap that reaches the panel itself shows or hides the controls.
        panel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel();
            }
        });
        // Unlocked, the mask consumes every event and feeds the gesture detector. On ACTION_UP a
        // progress drag is applied by seeking to the value the bar holds, mGestureType is reset so
        // the next drag is classified afresh, and the volume or brightness label is hidden.
        // Locked, it returns false and leaves the event to other handlers.
        panel.findViewById(R.id.croods_vodka_mask).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mIsLocked) {
                    mGestureDetector.onTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                        if (mGestureType == GESTURE_PROGRESS) {
                            int progress = mSeekBar.getProgress();
                            seekTo(progress);
                        }
                        mGestureType = -1;
                        mConfigView.setVisibility(GONE);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The type is decided on the first scroll event of a drag that is clearly one-directional.
        // dx 10 and dy 3 gives progress because 10 > 6. dx 5 and dy 4 matches neither test, so the
        // event returns false and the next one tries again.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mGestureType == -1) {
                    if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
                        mGestureType = GESTURE_PROGRESS;
                        // Snapshot of the bar at drag start; adjustProgress adds the total drag to
                        // it rather than summing steps.
                        mCurrentProgress = mSeekBar.getProgress();
                    } else if (Math.abs(distanceY) > Math.abs(distanceX) * 2) {
                        // Vertical drags starting on the left half of the view change brightness,
                        // those on the right change volume.
                        if (e1.getX() < getMeasuredWidth() / 2) {
                            mGestureType = GESTURE_BRIGHTNESS;
                        } else {
                            mGestureType = GESTURE_VOLUME;
                        }
                    } else {
                        mGestureType = -1;
                    }
                }
                switch (mGestureType) {
                    case GESTURE_PROGRESS:
                        // Progress uses the total offset from the down event. Volume and
                        // brightness use distanceY, the step since the previous event, which is
                        // positive when the finger moves up.
                        adjustProgress(e1.getX() - e2.getX());
                        break;
                    case GESTURE_VOLUME:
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

    private void adjustVolume(float distance) {
        float volume = distance / getMeasuredHeight();
        changeVolume(volume);
    }

    /**
     * The step is a fraction of the view height, so a full-height drag changes brightness by 1.0.
     * On an 800 px view, an 80 px upward drag adds 0.1.
     */
    private void adjustBrightness(float distance) {
        float brightness = distance / getMeasuredHeight();
        changeBrightness(brightness);
    }

    private void adjustProgress(float distance) {
        // 40 px of horizontal drag is one percent of the timeline. A 200 px drag to the right
        // gives distance = -200 and diff = +5.
        int diff = (int) (-distance / 40);
        changeProgress(diff);
    }

    /**
     * Offsets of one percent or less are ignored, so the drag must reach 80 px: 60 px gives diff 1
     * and changes nothing. SeekBar.setProgress clamps the sum to 0..100.
     */
    private void changeProgress(int diff) {
        if (Math.abs(diff) > 1) {
            int newProgress = mCurrentProgress + diff;
            mSeekBar.setProgress(newProgress);
        }
    }

    /**
     * Player brightness. It holds the window's saved value until the first brightness drag and is
     * reapplied by restoreMyVolumeAndBrightness on resume.
     */
    private float mCurrBrightness = 0;

    /**
     * Each step starts from the window's current value rather than mCurrBrightness, so it
     * continues from whatever the window shows.
     */
    private void changeBrightness(float delta) {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        mCurrBrightness = attributes.screenBrightness;
        // A negative value is the window default (no override); the drag starts from the system
        // brightness then.
        if (mCurrBrightness < 0) {
            // System brightness divided by 255 to fit the window's 0..1 scale.
            mCurrBrightness = BrightnessUtils.getSystemBrightness((Activity) getContext()) / 255f;
        }
        mCurrBrightness += delta;
        // The lower bound is 0.01 so a drag never sets brightness 0.
        mCurrBrightness = Math.min(Math.max(mCurrBrightness, 0.01f), 1);
        //设置当前activity的屏幕亮度
        attributes.screenBrightness = mCurrBrightness;
        window.setAttributes(attributes);
        // "#.00" keeps two decimals: 0.5 brightness is shown as 50.00%.
        DecimalFormat fnum = new DecimalFormat("#.00");
        mConfigView.setVisibility(VISIBLE);
        mConfigView.setText(getResources().getString(R.string.bright_percent, fnum.format(mCurrBrightness * 100) + "%"));
    }

    private void changeVolume(float delta) {
        // delta is the scroll distance as a fraction of the view height; dragging up is positive.
        // With height 1000, a 20 px step and mAudioMax 15, this adds 0.02 * 500 / 15, about 0.67
        // volume steps. mVol stays a float so small steps accumulate before the int cast.
        float index = delta * 500 / mAudioMax;
        mVol += index;
        mVol = Math.min(Math.max(mVol, 0.0f), mAudioMax);
        // Flag 0 sets the volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        final int cvol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (mVol != (float) cvol) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
        }
        mConfigView.setVisibility(VISIBLE);
        // Label percent from the float volume: mVol 7.5 of a max of 15 shows 50%.
        int volume = (int) (mVol * 100 / mAudioMax);
        mConfigView.setText(getResources().getString(R.string.volume_percent, volume + "%"));
    }

    /**
     * seek to desired position
     *
     * @param progress
     */
    private void seekTo(int progress) {
        // Percent to milliseconds: a 120000 ms video at progress 25 seeks to 30000 ms. The int
        // product stays in range for durations below about 21474836 ms.
        int duration = mVideoView.getDuration();
        int curr = duration * progress / 100;
        mVideoView.seekTo(curr);
    }

    // public function
    public void expandScreen() {
        // Call only when not already full screen; a second call would record the full-screen size
        // as the size to restore.
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), true);
        mIsFullScreen = true;
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Kept for resetScreen, which puts the size back.
        mOriginalWidth = layoutParams.width;
        mOriginalHeight = layoutParams.height;
        int[] screenSize = VideoUtil.getScreenSize(getContext());
        layoutParams.width = screenSize[0];
        layoutParams.height = screenSize[1];
        setLayoutParams(layoutParams);
        invalidate();
    }

    /**
     * toggle Lock&Unlock Panel
     */
    private void toggleLock() {
        if (mIsLocked) {
            unlockControl();
        } else {
            lockControl();
        }
    }

    /**
     * toggle show&gone Panel
     */
    private void togglePanel() {
        if (mIsShowPanel) {
            hidePanel();
        } else {
            showPanel();
        }
    }

    /**
     * When locked, only the locker icon appears and the bars stay hidden until unlocked.
     */
    private void showPanel() {
        mIsShowPanel = true;
        if (!mIsLocked) {
            mBottomLayout.setVisibility(View.VISIBLE);
            mHeadLayout.setVisibility(View.VISIBLE);
        }
        mLockerView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bars' space in the layout while they are hidden.
     */
    private void hidePanel() {
        mIsShowPanel = false;
        if (!mIsLocked) {
            mBottomLayout.setVisibility(View.INVISIBLE);
            mHeadLayout.setVisibility(View.INVISIBLE);
        }
        mLockerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Timers are created only when mTimerProgress is null, so repeated calls without pause add no
     * extra timers. Their tasks run on timer threads and post each update to the UI thread, since
     * views may only be touched there.
     */
    public void play() {
        mVideoView.start();
        switchPlayControl(false);
        if (mTimerProgress == null) {
            mTimerProgress = new Timer();
            mTaskProgress = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        public void run() {
                            // Skipped during a progress drag so the thumb stays where the finger
                            // put it. Example: position 45000 of 180000 ms sets the bar to 25.
                            if (mVideoView.isPlaying() && mGestureType != GESTURE_PROGRESS) {
                                mSeekBar.setProgress(mVideoView.getCurrentPosition() * 100 / mVideoView.getDuration());
                                mCurrentTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getCurrentPosition()));
                            }
                        }
                    });
                }
            };
            mTimerProgress.schedule(mTaskProgress, 0, 100);
            mTimerBuffer = new Timer();
            mTaskBuffer = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int progress = mVideoView.getCurrentPosition();
                            // Unchanged since the previous 500 ms sample while playing is taken as
                            // buffering: samples of 30000 and then 30000 show the spinner, and the
                            // next advancing sample hides it.
                            if (mOldProgress == progress && mVideoView.isPlaying()) {
                                mProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                            }

                            mOldProgress = progress;
                        }
                    });
                }
            };
            mTimerBuffer.schedule(mTaskBuffer, 0, 500);
        }

    }

    /**
     * A cancelled Timer cannot be rescheduled, so both are nulled here so that play builds new
     * ones.
     */
    private void pause() {
        mVideoView.pause();
        switchPlayControl(true);
        if (mTimerProgress != null) {
            mTimerProgress.cancel();
            mTimerProgress = null;
            mTaskProgress.cancel();
        }
        if (mTimerBuffer != null) {
            mTimerBuffer.cancel();
            mTimerBuffer = null;
            mTaskBuffer.cancel();
        }
    }

    /**
     * Goes by the code, not the name: pause, completion and onResume pass true and get the play
     * icon; play passes false and gets the pause icon.
     */
    private void switchPlayControl(boolean isPlaying) {
        startView.setEnabled(true);
        if (isPlaying) {
            startView.setImageResource(R.drawable.ic_play_circle);
        } else {
            startView.setImageResource(R.drawable.ic_pause_circle);
        }
    }

    public void closeVideo() {
        // pause() also cancels the progress and buffer timers, whose threads would keep this view.
        pause();
        // After the timers stop, the player is released; the view then detaches itself, restores
        // system settings and notifies the listener, in that order.
        mVideoView.stopPlayback();

        // 释放后移除自己
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        restoreSystemVolumeAndBrightness();
        if (null != mVideoCloseListener) {
            mVideoCloseListener.onVideoClose();
        }
    }

    /**
     * Null or empty titles are ignored, keeping the text from the layout.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mTitleView.setText(title);
        }
    }

    /**
     * Null or empty names are ignored, keeping the close view's current text.
     */
    public void setBackName(String backName) {
        if (!TextUtils.isEmpty(backName)) {
            mCloseView.setText(backName);
        }
    }

    /**
     * Puts back the size recorded by expandScreen and forces portrait. Called before any
     * expandScreen, the stored width and height are still 0.
     */
    public void resetScreen() {
        ScreenUtils.dimStatusAndNavBar((Activity) getContext(), false);
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = mOriginalWidth;
        layoutParams.height = mOriginalHeight;
        setLayoutParams(layoutParams);
        invalidate();
        mIsFullScreen = false;
    }

    /**
     * Plays directly with no caching proxy; the path also keys the saved position.
     */
    public void setVideoPath(String path) {
        mVideoPath = path;
        mVideoView.setVideoPath(path);
    }

    private void setDuration() {
        mTotalTimeView.setText(VideoUtil.getTimeDisplayString(mVideoView.getDuration()));
    }

    /**
     * play the assign Video
     *
     * @param mUri
     */
    public void setVideoUri(Uri mUri) {
        String[] uri_array = mUri.toString().split("\\.");
        String type = uri_array[uri_array.length - 1];
        if (!(type.equals("3gp") || type.equals("mp4"))) {
            if (null != mErrorListener) {
                mErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1010);
                return;
            }
        }
        String scheme = mUri.getScheme();
        // Both http and https go through setVideoUrl and the caching proxy.
        if ("http".equals(scheme)) {
            setVideoUrl(mUri.toString());
        } else if ("https".equals(scheme)) {
            try {
                setVideoUrl(mUri.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("file".equals(scheme)) {
            mVideoPath = mUri.toString();
            mVideoView.setVideoURI(mUri);
        }
    }

    /**
     * The listener is registered for this URL, and the VideoView plays the URL the proxy returns,
     * so downloads pass through the cache and report to mCacheListener.
     */
    public void setVideoUrl(String url) {
        mVideoPath = url;
        HttpProxyCacheServer proxy = getProxy(getContext());
        proxy.registerCacheListener(mCacheListener, url);
        String proxyUrl = proxy.getProxyUrl(url);
        mVideoView.setVideoPath(proxyUrl);
    }

    /**
     * percentsAvailable is on the same 0..100 scale as the seek bar, so it is shown as-is.
     */
    private CacheListener mCacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            changeCacheProgress(percentsAvailable);
        }
    };

    /**
     * cache progress
     * @param cacheProgress
     */
    private void changeCacheProgress(int cacheProgress) {
        mSeekBar.setSecondaryProgress(cacheProgress);
    }

    /**
     * Shared by every instance in the process and built with the application context, so it keeps
     * no activity reference.
     */
    private static HttpProxyCacheServer proxy;

    /**
     * Unregisters the cache listener from the shared proxy before closing, creating the proxy
     * first if this view never used it.
     */
    public void onDestroy() {
        HttpProxyCacheServer cacheServer = getProxy(getContext());
        if (null != cacheServer) {
            cacheServer.unregisterCacheListener(mCacheListener);
        }
        closeVideo();
    }

    /**
     * System volume and brightness are restored first so the activity leaves with the user's
     * values; the player's values stay in mVol and mCurrBrightness for onResume.
     */
    public void onPause() {
        restoreSystemVolumeAndBrightness();
        saveMyVolumeAndBrightness();
        pause();
        saveProgress();
    }

    private void saveProgress() {
        // Key is "progress" plus the path, which reads "progressnull" when no path was set; apply
        // writes in the background.
        getContext().getSharedPreferences("Video", Context.MODE_PRIVATE).edit().putInt("progress" + mVideoPath, mVideoView.getCurrentPosition()).apply();
    }

    public void onResume() {
        // Re-reads the current system values so the next onPause or closeVideo puts back these,
        // then applies the player's. Playback is not restarted; the play icon is shown.
        saveSystemVolumeAndBrightness();
        restoreMyVolumeAndBrightness();
        restoreProgress();
        switchPlayControl(true);
    }

    private void restoreProgress() {
        int progress = getContext().getSharedPreferences("Video", Context.MODE_PRIVATE).getInt("progress" + mVideoPath, 0);
        // Playback resumes 2 seconds earlier than saved. Positions of 2000 ms or less are not
        // restored. The key holds the video's path, so another video does not take this position.
        if (progress > 2000) {
            mVideoView.seekTo(progress - 2000);
        }
    }

    /**
     * Lock Control Panel
     */
    private void lockControl() {
        mIsLocked = true;
        mHeadLayout.setVisibility(View.INVISIBLE);
        mBottomLayout.setVisibility(View.INVISIBLE);
        mLockerView.setImageResource(R.drawable.ic_locked_circle);
    }

    /**
     * UnLock Control Panel
     */
    private void unlockControl() {
        mIsLocked = false;
        mHeadLayout.setVisibility(View.VISIBLE);
        mBottomLayout.setVisibility(View.VISIBLE);
        mLockerView.setImageResource(R.drawable.ic_lock_circle);
    }

    /**
     * Created on first use and reused through the static field.
     */
    private HttpProxyCacheServer getProxy(Context context) {
        return proxy == null ? (proxy = newProxy(context)) : proxy;
    }

    private HttpProxyCacheServer newProxy(Context context) {
        return new HttpProxyCacheServer(context.getApplicationContext());
    }

    /**
     * 保存系统初始音量
     */
    private float lastBrightness;
    private int lastVolume;
    private void saveSystemVolumeAndBrightness() {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        lastBrightness = attributes.screenBrightness;
        lastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Puts back the values recorded by saveSystemVolumeAndBrightness, without the volume UI.
     */
    private void restoreSystemVolumeAndBrightness() {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = lastBrightness ;
        window.setAttributes(attributes);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
    }

    /**
     * Before any gesture this reapplies the window's saved brightness and the starting volume,
     * since mCurrBrightness and mVol begin with those values.
     */
    private void restoreMyVolumeAndBrightness() {
        Window window = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = mCurrBrightness ;
        window.setAttributes(attributes);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mVol, 0);
    }

    private void saveMyVolumeAndBrightness() {

    }

    /**
     * Notified at the end of closeVideo, after the view has left its parent and system settings
     * are restored.
     */
    public interface OnVideoCloseListener {

        void onVideoClose();

    }

}
