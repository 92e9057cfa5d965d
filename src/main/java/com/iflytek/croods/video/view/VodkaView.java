/*
 * A video player widget that stacks a VideoView under an inflated control overlay and hands
 * clicks, seek-bar releases and lifecycle calls to a StateMachine built from both. The expand
 * button switches full screen by rewriting this view's layout params to the screen size and later
 * back to a recorded original size. Drags on the overlay's mask become a volume, brightness or
 * seek gesture, chosen on the first qualifying move and held until the next ACTION_DOWN.
 * Brightness is delegated to the OnVodkaListener, which returns the value to display.
 */
package com.iflytek.croods.video.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.croods.video.R;
import com.iflytek.croods.video.machine.StateMachine;
import com.iflytek.mobilex.utils.FileUtils;

import java.text.DecimalFormat;

public class VodkaView extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = "VodkaView";

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHTNESS = 2;
	private static final int TOUCH_SEEK = 3;
	/**
	 * Set lazily to min(width, height) on the first touch; vertical drags are divided by it, so a
	 * drag across this span changes volume by mAudioMax or brightness by 1.0.
	 */
	private int mSurfaceYDisplayRange;/* Volume/Brightness dialog adjustments */
	/**
	 * -1 in mTouchX/mTouchY means no gesture is active, so deltas are zero. mVol is a float so
	 * that sub-step volume changes accumulate between moves.
	 */
	private float mTouchY = -1f, mTouchX = -1f, mVol;
	/**
	 * Once set to volume, brightness or seek, the other adjusters refuse to run until ACTION_DOWN
	 * resets it, so one gesture drives one setting.
	 */
	private int mTouchAction = TOUCH_NONE;
	/**
	 * Playback position at ACTION_DOWN; every seek jump is measured from it, not from the previous
	 * move.
	 */
	private int mTouchPosition = -1;
	private AudioManager mAudioManager;

	private int mAudioMax;
	private TextView mConfigView;
	private float mInitTouchY;
	private StateMachine mStateMachine;
	private VideoView mVideoView;
	private View mHeadView;
	private TextView mNameView;
	private TextView mBackView = null;
	private View mExpandView;
	private View mLockerView = null;
	/**
	 * -1 means not yet recorded; resetScreen restores these when leaving full screen.
	 */
	private int mOriginalWidth = -1, mOriginalHeight = -1;
	private boolean mFullScreen = false;

	/**
	 * Visibility of the head bar outside full screen; init can set it from an unprefixed
	 * "headShow" XML attribute.
	 */
	private boolean mTopShown = false;
	private OnVodkaListener mOnVodkaListener = null;

	public VodkaView(Context context) {
		super(context);
		init(context, null);
	}

	public VodkaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public VodkaView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(21)
	public VodkaView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void init(Context context, AttributeSet attrs) {
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Volume
		mAudioMax = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // The VideoView is added before the overlay so the controls draw on top of it.
	    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
	    		LayoutParams.MATCH_PARENT);
	    params.addRule(CENTER_IN_PARENT);
		mVideoView = new VideoView(context);
		addView(mVideoView,params);
		ViewGroup root = (ViewGroup) LayoutInflater.from(
				context).inflate(R.layout.layout_video_control, null);
		addView(root);
		
		// headShow is read before initView so the head bar starts with the requested visibility.
		if(null!=attrs){
		    mTopShown = attrs.getAttributeBooleanValue(null, "headShow", mTopShown);
		}

		initView(root);
		mStateMachine = new StateMachine(mVideoView, root);
	}
	
	public void setHeadShow(boolean shown){
	    mTopShown = shown;
	    // Applies immediately, even while in full screen.
	    mHeadView.setVisibility(mTopShown ? View.VISIBLE : View.GONE);
	}

	private void initView(View root) {
		mHeadView = root.findViewById(R.id.croods_vodka_top);
	       mHeadView.setVisibility(mTopShown ? View.VISIBLE : View.GONE);
		mConfigView = (TextView) root.findViewById(R.id.croods_vodka_cfg);
		mExpandView = root.findViewById(R.id.croods_vodka_expand);
		mNameView = (TextView) root.findViewById(R.id.croods_vodka_name);
		mBackView = (TextView) root.findViewById(R.id.croods_vodka_close);
		// Looked up on this view rather than root; this works because root was added to this view
		// just before.
		mLockerView = findViewById(R.id.croods_vodka_locker);
		root.findViewById(R.id.croods_vodka_close).setOnClickListener(this);
		root.findViewById(R.id.croods_vodka_ctrl).setOnClickListener(this);
		mLockerView.setOnClickListener(this);
		mExpandView.setOnClickListener(this);
		((SeekBar) root.findViewById(R.id.croods_vodka_timeline))
				.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		root.findViewById(R.id.croods_vodka_mask).setOnTouchListener(
				mMaskTouchListener);
	}

	public void setOnVodkaListener(OnVodkaListener l) {
		mOnVodkaListener = l;
	}

	private void recordOriginalSizeIfNeed() {
		// Only unset values are captured, so the first expand click records the pre-full-screen
		// size and later clicks keep it; setVideoSize overrides it.
		if (-1 == mOriginalWidth) {
			mOriginalWidth = getWidth();
		}
		if (-1 == mOriginalHeight) {
			mOriginalHeight = getHeight();
		}
	}
	
	/**
	 * 设置视频显示大小
	 */
	public void setVideoSize(int width, int height){
	    mOriginalWidth  = width;
	    mOriginalHeight = height;
	}

	public interface OnVodkaListener {
		void onCloseButtonClick();

		void onScreenButtonClick(boolean isFS);

		/**
		 * The offset is the vertical drag as a fraction of the display range. The return value is
		 * shown multiplied by 100, so 0.5 appears as "50.00%".
		 */
		float onBrightnessChanged(float brightnessOffset);
	}
	
	/**
	 * Seeks once per drag, on release, passing the bar's progress to dragSeek.
	 */
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mStateMachine.dragSeek(seekBar.getProgress());
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }
    };

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.croods_vodka_close == id) {
			mStateMachine.clickClose();
			if (null != mOnVodkaListener) {
				mOnVodkaListener.onCloseButtonClick();
			}
		} else if (R.id.croods_vodka_ctrl == id) {
			mStateMachine.clickPlay();
		} else if (R.id.croods_vodka_locker == id) {
			mStateMachine.clickLock();
		} else if (R.id.croods_vodka_expand == id) {
			// Must run before fullScreen() changes the size, or the full-screen size would be
			// recorded.
			recordOriginalSizeIfNeed();
			boolean newState = !mFullScreen;
			mStateMachine.clickFullScreen(newState);
			if (null != mOnVodkaListener) {
				mOnVodkaListener.onScreenButtonClick(newState);
			}
			if (newState) {
				fullScreen();
				mHeadView.setVisibility(View.VISIBLE);
			} else {
				// Leaving full screen unlocks first and hides the locker, so the small view is
				// never left locked.
				if (mStateMachine.isLocked()) {
					mStateMachine.clickLock();
				}
				resetScreen();
				mLockerView.setVisibility(View.GONE);
				
				mHeadView.setVisibility(mTopShown ? View.VISIBLE:View.GONE);
			}
			// Updated last, so isFullScreen() still reports the old state while the listener runs.
			mFullScreen = newState;
		}
	}

	private void fullScreen() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		final int[] screenSizes = ScreenUtils.getScreenSize(getContext());
		// getScreenSize returns width at index 0 and height at index 1.
		layoutParams.width = screenSizes[0];
		layoutParams.height = screenSizes[1];
		
		mVideoView.changeSurfaceLayout(layoutParams.width, layoutParams.height);
		setLayoutParams(layoutParams);
		invalidate();
	}

	private void resetScreen() {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = mOriginalWidth;
		layoutParams.height = mOriginalHeight;
		setLayoutParams(layoutParams);
		
		mVideoView.changeSurfaceLayout(mOriginalWidth, mOriginalHeight);
		invalidate();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void reverseScreen() {
		// Goes through onClick so the state machine, listener and size all change together.
		mExpandView.performClick();
	}

	public boolean isFullScreen() {
		return mFullScreen;
	}

	public void start() {
		mStateMachine.clickPlay();
	}

	public void stop() {
		mStateMachine.onStop();
	}

	public void onDestroy() {
		mStateMachine.onDestroy();
		mOnVodkaListener = null;
	}

	/**
	 * 设置断点
	 */
	public void setSavedTime(int savedTime){
		mStateMachine.setSavedTime(savedTime);
	}
	
	public void onPause(){
		mStateMachine.onPause();
	}
	
	public void setVideoURI(Uri uri){
		// The display name is derived from the URI string.
		setVideoURI(uri,FileUtils.getFileName(uri.toString()));
	}

	public void setVideoURI(Uri uri,String name){
		mStateMachine.create(uri);
		mNameView.setText(name);
	}
	
	public void setVideoURI(Uri uri,String name,String backName){
		mStateMachine.create(uri);
		mNameView.setText(name);
		mBackView.setText(backName);
	}

	private OnTouchListener mMaskTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// While locked, touches only toggle the controller and no gesture starts.
			if (mStateMachine.isLocked()) {
				mStateMachine.toggleController();
				return false;
			}
			if (!mStateMachine.isPlaying()) {
				return false;
			}
			int width = VodkaView.this.getWidth();
			int height = VodkaView.this.getHeight();

			float xChanged = 0f;
			float yChanged = 0f;
			// View width in dp; a horizontal move divided by it and scaled by 2.54 gives the size
			// doSeekTouch treats as cm. Example: 300 px across a 360 dp view gives 300/360*2.54 ≈
			// 2.12.
			float scale = ScreenUtils
					.pxToDp(getContext(), VodkaView.this.getWidth());

			if (mSurfaceYDisplayRange == 0)
				mSurfaceYDisplayRange = Math.min(width, height);
			if ((mTouchX != -1f && mTouchY != -1f)) {
				xChanged = event.getRawX() - mTouchX;
				yChanged = event.getRawY() - mTouchY;
			}
			// With no horizontal move and some vertical move this is Infinity, which counts as
			// vertical. With no move at all it is NaN, which fails coef > 2 and falls to the seek
			// branch; that branch then returns early unless a seek already started.
			float coef = Math.abs(yChanged / xChanged);
			float xGesturesize = ((xChanged / scale) * 2.54f); // 转换为 cm

			// Offset for Mouse Events
			int[] offset = new int[2];
			mVideoView.getLocationOnScreen(offset);

			// Mouse events for the core
			int xx = Math.round((event.getRawX() - offset[0])
					* mVideoView.getVideoWidth() / mVideoView.getWidth());
			int yy = Math.round((event.getRawY() - offset[1])
					* mVideoView.getVideoHeight() / mVideoView.getHeight());

			// Handle MotionEvent
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchX = event.getRawX();
				mTouchY = event.getRawY();
				mInitTouchY = event.getRawY();
				mVol = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mTouchPosition = mVideoView.getCurrentPosition();
				mTouchAction = TOUCH_NONE;
				mVideoView.sendMouseEvent(MotionEvent.ACTION_DOWN,
						0, xx, yy);
				return true;
			case MotionEvent.ACTION_MOVE:
				mVideoView.sendMouseEvent(MotionEvent.ACTION_MOVE,
						0, xx, yy);
				// No volume/brightness action unless coef > 2
				if (mTouchAction != TOUCH_SEEK && coef > 2) {
					// Below 5% of the range (54 px for a 1080 range) nothing happens. The origin
					// is not moved, so small moves add up until the threshold is passed.
					if (Math.abs(yChanged / mSurfaceYDisplayRange) < 0.05) {
						return false;
					}

					// Resets the origin so the next move yields an incremental delta.
					mTouchX = event.getRawX();
					mTouchY = event.getRawY();
					// coef is the gradient's move to determine a neutral zone
					if ((int) mTouchX > (4 * width) / 7) { // 音量
						doVolumeTouch(yChanged);
					}
					if ((int) mTouchX < (3 * width) / 7) { // 亮度
						doBrightnessTouch(yChanged);
					}
				} else {
					// Vertical distance from the start divides the jump, slowing the seek.
					// Example: dz 0 gives max(1, 1) = 1, and dz 1 gives 3. In this branch the
					// origin is never moved, so xGesturesize is the total horizontal travel.
					float dz=Math.abs(event.getRawY() - mInitTouchY)/scale;
					dz=Math.max(1, (0.5f+dz)*2f);
					doSeekTouch(Math.round(dz), xGesturesize, false);
				}
				break;
			case MotionEvent.ACTION_UP:
				mVideoView.sendMouseEvent(MotionEvent.ACTION_UP,
						0, xx, yy);
				// A touch that never became a gesture is treated as a tap.
				if (mTouchAction == TOUCH_NONE) {
					mStateMachine.toggleController();
				} else if (mTouchAction == TOUCH_SEEK) {
					// The seek is committed only here, with seek=true.
					float dz=Math.abs(event.getRawY() - mInitTouchY)/scale;
					dz=Math.max(1, (0.5f+dz)*2f);
					doSeekTouch(Math.round(dz), xGesturesize, true);
					mConfigView.setVisibility(View.GONE);
				} else {
					mConfigView.setVisibility(View.GONE);
				}
				mTouchX = -1f;
				mTouchY = -1f;
				break;
			}
			// The event is reported as consumed only once a gesture has been recognized.
			return mTouchAction != TOUCH_NONE;
		}
	};

	private void doBrightnessTouch(float y_changed) {
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS) {
			return;
		}
		mTouchAction = TOUCH_BRIGHTNESS;
		// Dragging up (negative y) gives a positive delta.
		float delta = -y_changed / mSurfaceYDisplayRange;
		mStateMachine.screenTouched();
		if (null != mOnVodkaListener) {
			float r = mOnVodkaListener.onBrightnessChanged(delta);
			DecimalFormat df = new DecimalFormat("#.00");
			mConfigView.setVisibility(View.VISIBLE);
			mConfigView.setText(getResources().getString(R.string.bright_percent, df.format(r*100)+"%" ));
		}

	}

	private void doVolumeTouch(float y_changed) {
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME)
			return;
		// Example: with mAudioMax 15 and range 1000, y_changed -100 gives +1.5, and the result is
		// clamped to 0..mAudioMax.
		float delta = -((y_changed / mSurfaceYDisplayRange) * mAudioMax);
		mVol += delta;
		int vol = (int) Math.min(Math.max(mVol, 0), mAudioMax);
		if (delta != 0f) {
			mStateMachine.screenTouched();
			setAudioVolume(vol);
		}
	}

	private void setAudioVolume(int vol) {
		// Hack to handle "Volume steps" settings
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

		// If the stream did not take the value, it is set again with the system volume UI shown.
		if (vol != mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol,
					AudioManager.FLAG_SHOW_UI);
		}
		mTouchAction = TOUCH_VOLUME;
		// Integer percent: volume 7 of 15 shows 46%.
		int per = (vol * 100) / mAudioMax;
		mConfigView.setVisibility(View.VISIBLE);
		mConfigView.setText(getResources().getString(R.string.volume_percent,
				per + "%"));

	}

	private void doSeekTouch(int coef, float gesturesize, boolean seek) {
		if (coef == 0)
			coef = 1;
		// Checks only apply when a seek has not started yet
		if (mTouchAction != TOUCH_SEEK
				&& (Math.abs(gesturesize) < 1 || !mVideoView.canSeekForward()))
			return;
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK)
			return;
		mTouchAction = TOUCH_SEEK;
		int length = mVideoView.getDuration();

		// Size of the jump: 600000 ms for an 8cm gesture, growing with the
		// 4th power of the gesture size
		int jump = (int) (Math.signum(gesturesize) * ((600000 * Math.pow(
				(gesturesize / 8), 4)) + 3000) / coef);
		// Adjust the jump
		if ((jump > 0) && ((mTouchPosition + jump) > length))
			jump = length - mTouchPosition;
		else if ((jump < 0) && ((mTouchPosition + jump) < 0))
			jump = -mTouchPosition;
		int newPosition = mTouchPosition + jump;
		// A seek happens only on release and only when a duration is known.
		if (seek && length > 0) {
			mConfigView.setVisibility(View.GONE);
			mStateMachine.dragSeek(newPosition);
		}
		// A duration of 0 or less means the stream cannot be seeked, so that message is shown
		// instead of a target time.
		if (length > 0) {
			// Show the jump's size
			mConfigView.setVisibility(View.VISIBLE);
			mConfigView.setText(getResources().getString(R.string.to_time,
					StateMachine.getTimeDisplayString(newPosition)));
		} else {
		    mConfigView.setVisibility(View.VISIBLE);
			mConfigView.setText(getResources().getString(R.string.unseekable_stream));
		}
	}

    /**
     * Each getter returns a neutral default if the VideoView is null.
     */
    public int getCurrentPosition() {
        return null==mVideoView? 0:mVideoView.getCurrentPosition();
    }

    public int getLength() {
        return null==mVideoView? 0:mVideoView.getDuration();
    }

    public boolean isSeekable() {
        return null==mVideoView? false:mVideoView.canSeekForward();
    }
}
