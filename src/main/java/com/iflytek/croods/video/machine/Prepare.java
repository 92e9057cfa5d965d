/*
 * Idle state, entered before playback and after it ends or fails. The controls are visible, the
 * locker and loading view are hidden, the timeline is disabled at the saved time, and the button
 * shows play. A play click starts the player and shows loading. The first PositionChanged event
 * then moves to a new Play, while errors and player states 5, 6 and 7 reset the button and hide
 * loading so the user can try again. Controller hide and toggle are turned off, so the controls
 * stay on screen.
 */
package com.iflytek.croods.video.machine;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.croods.video.R;
import com.iflytek.logger.UnicLog;

import org.videolan.libvlc.MediaPlayer;

/**
 * 预备状态出现的时机：
 * <p/>
 * 1.初始化一次
 * 2.播放完毕
 */
public class Prepare extends State {
    private View mProgressView;
    private ImageView mPlayView;
    /**
     * Allows only one switch to Play on PositionChanged; reset in onStateCreate so a reused
     * instance can switch again.
     */
    private boolean mStateChanging;

    public Prepare(StateMachine stateMachine) {
        super(stateMachine);
        mProgressView = null;
        mPlayView = null;
        mStateChanging = false;
    }

    @Override
    public void onStateCreate() {
        super.onStateCreate();
        // A top bar that is GONE stays GONE; only an INVISIBLE one, hidden by onControllerHidden,
        // is brought back.
        if (mStateMachine.findViewById(R.id.croods_vodka_top).getVisibility() != View.GONE) {
            mStateMachine.findViewById(R.id.croods_vodka_top).setVisibility(View.VISIBLE);
        }
        mStateMachine.findViewById(R.id.croods_vodka_bottom).setVisibility(View.VISIBLE);
        mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(View.GONE);
        mProgressView = mStateMachine.findViewById(R.id.croods_vodka_loading);
        mProgressView.setVisibility(View.GONE);
        mPlayView = (ImageView) mStateMachine.findViewById(R.id.croods_vodka_ctrl);
        mPlayView.setImageResource(R.drawable.ic_play_circle);
        mPlayView.setEnabled(true);
        SeekBar timeView = (SeekBar) mStateMachine.findViewById(R.id.croods_vodka_timeline);
        timeView.setEnabled(false);
        // The position comes from the player's saved time, which State.setSavedTime writes, not
        // from the live position.
        int savedTime = this.mStateMachine.vodkaVideo.getSavedTime();
        timeView.setProgress(savedTime);
        ((TextView) mStateMachine.findViewById(R.id.croods_vodka_start)).setText(StateMachine.getTimeDisplayString(savedTime));
        this.mStateChanging = false;
    }

    @Override
    public void onStateDestroy() {
        super.onStateDestroy();
        mProgressView = null;
        mPlayView = null;
    }

    /**
     * 用于修改当前状态机的状态到播放哟~~~
     */
    @Override
    public void onPlayClicked() {
        super.onPlayClicked();
        // Loading shows and the button stays disabled until PositionChanged, EncounteredError or a
        // player state change resets them.
        mProgressView.setVisibility(View.VISIBLE);
        mPlayView.setImageResource(R.drawable.ic_pause_circle);
        mPlayView.setEnabled(false);
        mStateMachine.vodkaVideo.start();
    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        super.onMediaPlayerEvent(event);
        // 只监听播放自动转到Play状态，且只切换一次
        if (this.mStateChanging) {
            return;
        }
        // Play is built on the first position tick, not on player state 3, which only logs. The
        // flag is set after setState, so later events that reach this instance return early.
        if (event.type == MediaPlayer.Event.PositionChanged) {
            // Auto state change
            mStateMachine.setState(new Play(mStateMachine));
            this.mStateChanging = true;
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            // Undoes onPlayClicked so the user can try again.
            this.mProgressView.setVisibility(View.GONE);
            this.mPlayView.setImageResource(R.drawable.ic_play_circle);
            this.mPlayView.setEnabled(true);
            Toast.makeText(mStateMachine.vodkaVideo.getContext(), R.string.play_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMediaPlayerStateChaged() {
        super.onMediaPlayerStateChaged();
        switch (this.mStateMachine.vodkaVideo.getPlayerState()) {
            case 3:
                UnicLog.i(StateMachine.TAG, "Ready to going to playing");
                break;
            case 7:
                this.mProgressView.setVisibility(View.GONE);
                this.mPlayView.setImageResource(R.drawable.ic_play_circle);
                this.mPlayView.setEnabled(true);
                Toast.makeText(this.mStateMachine.vodkaVideo.getContext(), R.string.play_error,
                        Toast.LENGTH_SHORT).show();
                break;
            // State 6 runs its own reset and then falls through into case 5, which repeats the
            // reset and logs the stop.
            case 6:
                UnicLog.i(StateMachine.TAG, "Ready to going to end");
                this.mProgressView.setVisibility(View.GONE);
                this.mPlayView.setImageResource(R.drawable.ic_play_circle);
                this.mPlayView.setEnabled(true);
                // 播放结束后继续按停止处理
            case 5:
                UnicLog.i(StateMachine.TAG, "Ready to going to stop");
                this.mProgressView.setVisibility(View.GONE);
                this.mPlayView.setImageResource(R.drawable.ic_play_circle);
                this.mPlayView.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * These empty overrides stop the base class from hiding or toggling the controls, so the
     * controls stay visible while idle.
     */
    @Override
    public void onControllerHidden() {
        // Do nothing
    }

    @Override
    public void onControllerToggle() {
        // Do nothing
    }
}
