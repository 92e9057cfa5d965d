/*
 * Screen-lock state. While locked it hides the play, close and expand buttons and the loading
 * view, disables the timeline, shows the locked icon and pins the end-time label to the right, but
 * keeps updating progress. It remembers the state it replaced, so a lock click runs unlockUI and
 * returns to that same instance. Player end, error or ESDeleted instead stop the player, unlock
 * and move to a new Prepare, because no stop button can be reached while locked.
 */
package com.iflytek.croods.video.machine;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.croods.video.R;

import org.videolan.libvlc.MediaPlayer;

/**
 * 锁定有个状态，一个是显示时出现的状态，执行锁住控制条的动作；另一个是隐藏时出现的状态，将会读取一个未保存的状态^ ^
 */
public class Locked extends State {
    private ImageView mLockView;
    private SeekBar mSeekView;
    private TextView mStartView;

    /**
     * Guards the exit path so ESDeleted and player states 6 and 7, which can all arrive, stop the
     * player and switch state only once.
     */
    private boolean mStateChange;
    /**
     * The state that created this lock (Play and Pause pass themselves); it is reused on unlock
     * and cleared in onStateDestroy.
     */
    private IState mLastState;
    /**
     * Held from onStateCreate until unlockUI.
     */
    private RelativeLayout.LayoutParams mEndViewParams;

    public Locked(StateMachine stateMachine, IState lastState) {
        super(stateMachine);
        this.mStateChange = false;
        this.mLastState = lastState;
    }

    @Override
    public void onStateCreate() {
        super.onStateCreate();
        mLockView = (ImageView) mStateMachine.findViewById(R.id.croods_vodka_locker);
        mLockView.setImageResource(R.drawable.ic_locked_circle);
        mLockView.setVisibility(View.VISIBLE);

        mStateMachine.findViewById(R.id.croods_vodka_loading).setVisibility(View.GONE);
        mStateMachine.findViewById(R.id.croods_vodka_ctrl).setVisibility(View.GONE);
        mStateMachine.findViewById(R.id.croods_vodka_close).setVisibility(View.GONE);
        mStateMachine.findViewById(R.id.croods_vodka_expand).setVisibility(View.GONE);

        mStateMachine.findViewById(R.id.croods_vodka_timeline).setEnabled(false);
        mSeekView = (SeekBar) mStateMachine.findViewById(R.id.croods_vodka_timeline);
        mStartView = (TextView) mStateMachine.findViewById(R.id.croods_vodka_start);
        View endView = mStateMachine.findViewById(R.id.croods_vodka_end);

        // Adding ALIGN_PARENT_RIGHT and reapplying the params is what moves the end label;
        // unlockUI removes the rule from this same object.
        mEndViewParams = (RelativeLayout.LayoutParams)endView.getLayoutParams();
        mEndViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        endView.setLayoutParams(mEndViewParams);
    }

    @Override
    public void onProgressUpdate() {
        super.onProgressUpdate();
        // The timeline is disabled only for touch, so setProgress still moves it while locked.
        int time = mStateMachine.vodkaVideo.getCurrentPosition();
        mSeekView.setProgress(time);
        mStartView.setText(StateMachine.getTimeDisplayString(time));
    }

    @Override
    public void onControllerToggle() {
        // A locker that is INVISIBLE means onControllerHidden ran. Unlike the base toggle, this
        // shows only the bottom bar and the locker, not the top bar, and does not call
        // addHiddenRunnable.
        if (View.INVISIBLE == mStateMachine.findViewById(R.id.croods_vodka_locker).getVisibility()) {
            mStateMachine.findViewById(R.id.croods_vodka_bottom).setVisibility(View.VISIBLE);
            if (mStateMachine.isFullScreen()) {
                mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(View.VISIBLE);
            } else {
                mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                        View.GONE);
            }
        } else {
            onControllerHidden();
        }
    }

    /**
     * Clears the view references and the last state but does not unlock the UI; every exit path in
     * this class calls unlockUI before switching state.
     */
    public void onStateDestroy() {
        super.onStateDestroy();
        mStateChange = false;
        mLockView = null;
        mSeekView = null;
        mStartView = null;
        mLastState = null;
    }

    public void onLockClicked() {
        super.onLockClicked();
        // The restored state does not make the close and expand buttons visible itself, so the UI
        // must be unlocked before switching back to it.
        unlockUI();
        mStateMachine.setState(mLastState);
    }

    /**
     * 需要注意的是，在锁定的状态下因为没有控制条无法点击停止，所以需要接管停止事件，以后遇到这种特殊状态的话要接管逻辑
     */
    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
        super.onMediaPlayerEvent(event);
        // 有停止事件就得跳往预备状态
        if (event.type == MediaPlayer.Event.ESDeleted) {
            if (!this.mStateChange) {
                this.mStateChange = true;
                mStateMachine.vodkaVideo.stop();
                unlockUI();
                mStateMachine.setState(new Prepare(mStateMachine));
            }
        }
    }

    @Override
    public void onMediaPlayerStateChaged() {
        super.onMediaPlayerStateChaged();
        // States 6 and 7 both stop the player, unlock and go to a new Prepare; 7 also shows the
        // play_error toast. All other states are ignored.
        switch (this.mStateMachine.vodkaVideo.getPlayerState()) {
            case 6:
                // 因为自动停止的状态会在隐藏后终止，所以这里通知主View然后转移到预备状态
                if (!mStateChange) {
                    mStateChange = true;
                    mStateMachine.vodkaVideo.stop();
                    unlockUI();
                    mStateMachine.setState(new Prepare(mStateMachine));
                }
                break;
            case 7:
                if (!mStateChange) {
                    mStateChange = true;
                    mStateMachine.vodkaVideo.stop();
                    // 程序出错就直接回预备状态吧
                    unlockUI();
                    Toast.makeText(mStateMachine.vodkaVideo.getContext(), R.string.play_error, Toast.LENGTH_SHORT).show();
                    mStateMachine.setState(new Prepare(mStateMachine));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reverses onStateCreate except for the loading view and the locker's visibility, and sets the
     * locker icon back to the open lock.
     */
    private void unlockUI() {
        mLockView.setImageResource(R.drawable.ic_lock_circle);

        mStateMachine.findViewById(R.id.croods_vodka_close).setVisibility(View.VISIBLE);
        mStateMachine.findViewById(R.id.croods_vodka_ctrl).setVisibility(View.VISIBLE);
        mStateMachine.findViewById(R.id.croods_vodka_expand).setVisibility(View.VISIBLE);

        mStateMachine.findViewById(R.id.croods_vodka_timeline).setEnabled(true);

        View endView = mStateMachine.findViewById(R.id.croods_vodka_end);
        // A rule value of 0 removes ALIGN_PARENT_RIGHT.
        mEndViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        endView.setLayoutParams(mEndViewParams);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // The checks run in order. The Play branch ends in onStateDestroy, which nulls mLastState,
        // so the Pause check is then false. A Play is restored and clickPlay is called on the
        // machine; a Pause is only restored.
        if (mLastState instanceof Play) {
            unlockUI();
            mStateMachine.setState(mLastState, false);
            mStateMachine.clickPlay();
            this.onStateDestroy();
        }
        if (mLastState instanceof Pause) {
            unlockUI();
            mStateMachine.setState(mLastState, false);
            this.onStateDestroy();
        }
    }
}
