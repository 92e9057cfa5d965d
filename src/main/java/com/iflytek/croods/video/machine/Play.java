/*
 * Playing state. Its constructor, not onStateCreate, sets up the controls: the pause icon, the
 * locker by screen mode, the timeline range and position, and the start and end labels, so
 * building a Play already changes the UI. Each PositionChanged event hides the loading view and
 * restarts a one-second main-thread timer that shows it again if playback stalls. A play click
 * pauses the player, and state 4 then moves to a new Pause. ESDeleted and states 6 and 7 stop the
 * player and go to a new Prepare, 7 with an error toast. A lock click hands this instance to
 * Locked.
 */
package com.iflytek.croods.video.machine;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.croods.video.R;

import org.videolan.libvlc.MediaPlayer;

public class Play extends State {
    private static final int LOADING_TIME_INTERVAL = 1000;
    private ImageView mPlayView;
    private SeekBar mTimeView;
    private TextView mStartView;

    private Handler mHandler;
    private Runnable mLoadingRunnable;

    /**
     * mStateChange makes ESDeleted and player states 6 and 7 stop the player and leave only once.
     */
    private boolean mStateChange, mShowLoading;

    public Play(StateMachine stateMachine) {
        super(stateMachine);
        mPlayView = null;
        mTimeView = null;
        mStartView = null;
        mStateChange = false;
        mShowLoading = false;
        // Shows the loading view; it is posted from onMediaPlayerEvent and cancelled on each new
        // position and in onStateDestroy.
        mLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                mStateMachine.findViewById(R.id.croods_vodka_loading).setVisibility(
                        View.VISIBLE);
            }
        };
        if (this.mStateMachine.isFullScreen()) {
            mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                    View.VISIBLE);
        } else {
            mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                    View.GONE);
        }
        mStateMachine.findViewById(R.id.croods_vodka_loading).setVisibility(View.GONE);
        mPlayView = (ImageView) mStateMachine.findViewById(R.id.croods_vodka_ctrl);
        mPlayView.setImageResource(R.drawable.ic_pause_circle);

        mPlayView.setEnabled(true);
        int duration = mStateMachine.vodkaVideo.getDuration();
        int savedTime = mStateMachine.vodkaVideo.getCurrentPosition();
        // Add duration to controller of machine
        mTimeView = (SeekBar) mStateMachine
                .findViewById(R.id.croods_vodka_timeline);
        // A duration of 0 or less leaves seeking disabled. setMax makes the timeline range the
        // player's milliseconds, the same unit that onProgressUpdate writes.
        mTimeView.setEnabled(duration > 0);
        mTimeView.setMax(duration);
        mTimeView.setProgress(savedTime);

        mStartView = (TextView) mStateMachine.findViewById(R.id.croods_vodka_start);
        TextView endView = (TextView) mStateMachine.findViewById(R.id.croods_vodka_end);
        mStartView.setText(StateMachine.getTimeDisplayString(savedTime));
        endView.setText(StateMachine.getTimeDisplayString(duration));

        // Bound to the main looper, so the loading runnable changes views on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void onStateCreate() {
        super.onStateCreate();
    }

    public void onActivityPause() {
        super.onActivityPause();
        // Leaving the activity pauses playback through the same path as a click, so state 4 then
        // switches to Pause.
        onPlayClicked();
    }

    public void onStateDestroy() {
        super.onStateDestroy();
        // Removes a pending loading runnable, which would otherwise run after super.onStateDestroy
        // has cleared mStateMachine.
        mHandler.removeCallbacksAndMessages(null);
        mTimeView = null;
        mStartView = null;
        mStateChange = false;
    }

    public void onProgressUpdate() {
        super.onProgressUpdate();
        int time = mStateMachine.vodkaVideo.getCurrentPosition();
        mTimeView.setProgress(time);
        mStartView.setText(StateMachine.getTimeDisplayString(time));
    }

    public void onLockClicked() {
        super.onLockClicked();
        mStateMachine.setState(new Locked(mStateMachine, this), false);
    }

    public void onPlayClicked() {
        super.onPlayClicked();
        mPlayView.setImageResource(R.drawable.ic_play_circle);
        // The button stays disabled until the player reports state 4 and a new Pause enables it
        // again.
        mPlayView.setEnabled(false);
        mStateMachine.vodkaVideo.pause();
    }

    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        super.onMediaPlayerEvent(event);
        switch (event.type) {
            case MediaPlayer.Event.PositionChanged:
                // 画面有更新就隐藏加载框，超过间隔仍无更新再显示
                if (mStateMachine.findViewById(R.id.croods_vodka_loading)
                        .getVisibility() == View.VISIBLE) {
                    mStateMachine.findViewById(R.id.croods_vodka_loading).setVisibility(
                            View.GONE);
                }
                // Each PositionChanged re-arms the timer, so the loading view appears only after
                // LOADING_TIME_INTERVAL (1000 ms) pass with no such event.
                mHandler.removeCallbacks(this.mLoadingRunnable);
                mHandler.postDelayed(this.mLoadingRunnable, LOADING_TIME_INTERVAL);
                break;
            case MediaPlayer.Event.ESDeleted:
                // 有停止事件就得跳往预备状态
                if (!this.mStateChange) {
                    this.mStateChange = true;
                    mStateMachine.vodkaVideo.stop();
                    mStateMachine.setState(new Prepare(mStateMachine));
                }
                break;
        }
    }

    public void onMediaPlayerStateChaged() {
        super.onMediaPlayerStateChaged();
        // Only states 4, 6 and 7 are acted on; the others, including 3, are ignored here.
        switch (this.mStateMachine.vodkaVideo.getPlayerState()) {
            case 4:
                // 暂停也回暂停状态
                this.mStateMachine.setState(new Pause(this.mStateMachine));
                break;
            case 6:
                // 因为自动停止的状态会在隐藏后终止，所以这里通知主View然后转移到预备状态
                if (!this.mStateChange) {
                    this.mStateChange = true;
                    this.mStateMachine.vodkaVideo.stop();
                    this.mStateMachine.setState(new Prepare(this.mStateMachine));
                }
                break;
            case 7:
                if (!this.mStateChange) {
                    this.mStateChange = true;
                    mStateMachine.vodkaVideo.stop();
                    // 程序出错就直接回预备状态吧
                    Toast.makeText(this.mStateMachine.vodkaVideo.getContext(),
                            R.string.play_error, Toast.LENGTH_SHORT).show();
                    this.mStateMachine.setState(new Prepare(this.mStateMachine));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSeekDragged(int time) {
        super.onSeekDragged(time);
        // Unlike Pause, this does not set the timeline or the label; the next onProgressUpdate
        // reads the new position from the player.
        mStateMachine.vodkaVideo.seekTo(time);
    }

}
