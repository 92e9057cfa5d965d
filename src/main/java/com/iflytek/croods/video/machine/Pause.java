/*
 * Paused state: shows the play icon, the current position on the timeline and start label, and the
 * locker only in full screen. A play click resumes the player and waits; the switch to a new Play
 * happens only when the player reports state 3. Seek drags update the UI and the player at once,
 * and a lock click hands this instance to Locked. States 6 and 7 stop playback and fall back to a
 * new Prepare, 7 with an error toast.
 */
package com.iflytek.croods.video.machine;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.croods.video.R;

public class Pause extends State {
    private SeekBar mTimeView;
    private ImageView mPlayView;
    private TextView mStartView;

    public Pause(StateMachine stateMachine) {
        super(stateMachine);
        mPlayView = null;
        mTimeView = null;
        mStartView = null;
    }

    @Override
    public void onStateCreate() {
        super.onStateCreate();
        if (this.mStateMachine.isFullScreen()) {
            mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                    View.VISIBLE);
        } else {
            mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                    View.GONE);
        }
        mStateMachine.findViewById(R.id.croods_vodka_loading).setVisibility(View.GONE);
        mPlayView = (ImageView) mStateMachine.findViewById(R.id.croods_vodka_ctrl);
        mPlayView.setImageResource(R.drawable.ic_play_circle);
        mPlayView.setEnabled(true);
        int time = mStateMachine.vodkaVideo.getDuration();
        int savedTime = mStateMachine.vodkaVideo.getCurrentPosition();
        mTimeView = (SeekBar) mStateMachine.findViewById(R.id.croods_vodka_timeline);
        mTimeView.setProgress(savedTime);
        // Seeking is allowed only when the player reports a positive duration; 0 or less leaves
        // the timeline disabled.
        mTimeView.setEnabled(time > 0);
        mStartView = (TextView) mStateMachine.findViewById(R.id.croods_vodka_start);
        mStartView.setText(StateMachine.getTimeDisplayString(savedTime));
    }

    public void onPlayClicked() {
        super.onPlayClicked();
        // The button stays disabled until state 3 replaces this state with a Play, whose
        // constructor enables it again.
        mPlayView.setImageResource(R.drawable.ic_pause_circle);
        mPlayView.setEnabled(false);
        mStateMachine.vodkaVideo.resume();
    }

    public void onLockClicked() {
        super.onLockClicked();
        // Passing this lets Locked restore this same instance on unlock.
        mStateMachine.setState(new Locked(mStateMachine, this), false);
    }

    public void onStateDestroy() {
        super.onStateDestroy();
        mTimeView = null;
        mPlayView = null;
    }

    public void onSeekDragged(int time) {
        super.onSeekDragged(time);
        // The UI is updated before seekTo, so the label follows the drag without waiting for the
        // player.
        mTimeView.setProgress(time);
        mStartView.setText(StateMachine.getTimeDisplayString(time));
        mStateMachine.vodkaVideo.seekTo(time);
    }

    public void onMediaPlayerStateChaged() {
        super.onMediaPlayerStateChaged();
        switch (this.mStateMachine.vodkaVideo.getPlayerState()) {
            case 3:
                // 弄好了就再次回到播放状态
                mStateMachine.setState(new Play(mStateMachine));
                break;
            case 6:
                // 因为自动停止的状态会在隐藏后终止，所以这里通知主View然后转移到预备状态
                mStateMachine.vodkaVideo.stop();
                mStateMachine.setState(new Prepare(mStateMachine));
                break;
            case 7:
                // 程序出错就直接回预备状态吧
                mStateMachine.vodkaVideo.stop();
                Toast.makeText(mStateMachine.vodkaVideo.getContext(), R.string.play_error,
                        Toast.LENGTH_SHORT).show();
                mStateMachine.setState(new Prepare(mStateMachine));
                break;
            default:
                break;
        }
    }
}
