/*
 * Base class with the default state behaviour: most callbacks do nothing, while stop,
 * hardware-acceleration errors and activity destroy act on the player directly. Stop and
 * acceleration errors both halt playback and switch to a new Prepare; the acceleration error also
 * shows a toast. The controller toggle uses the locker's INVISIBLE visibility to tell whether the
 * controls are currently hidden.
 */
package com.iflytek.croods.video.machine;

import android.view.View;
import android.widget.Toast;

import com.iflytek.croods.video.R;

import org.videolan.libvlc.MediaPlayer;

/**
 * 这是状态的基类，在构造函数中传递machine的引用，这样可以改变界面、可以进行操作。
 */
abstract public class State implements IState {
    protected StateMachine mStateMachine;

    /**
     * 构造函数，保存状态机的引用
     */
    public State(StateMachine stateMachine) {
        this.mStateMachine = stateMachine;
    }

    public void onStateDestroy() {
        // After this, any method of this state that reads mStateMachine throws
        // NullPointerException, so subclasses call super first and then touch only their own
        // fields.
        mStateMachine = null;
    }

    public void onMediaPlayerStateChaged() {

    }

    public void onMediaPlayerEvent(MediaPlayer.Event event) {

    }

    public void onStateCreate() {
    }

    public void onActivityPause() {

    }

    public void onActivityDestroy() {
        mStateMachine.vodkaVideo.release();
    }

    public void setSavedTime(int time) {
        // Goes straight to the player; Prepare reads the value back with getSavedTime.
        mStateMachine.vodkaVideo.setSavedTime(time);
    }

    public void onStop() {
        mStateMachine.vodkaVideo.stop();
        mStateMachine.setState(new Prepare(mStateMachine));
    }

    public void onHardwareAccelerationError() {
        mStateMachine.vodkaVideo.stop();
        Toast.makeText(mStateMachine.vodkaVideo.getContext(), R.string.hardware_acceleration_error,
                Toast.LENGTH_SHORT).show();
        mStateMachine.setState(new Prepare(mStateMachine));
    }

    public void onProgressUpdate() {
    }

    public void onSeekDragged(int time) {
    }

    public void onPlayClicked() {

    }


    public void onLockClicked() {
    }


    public void onCloseClicked() {

    }

    public void onControllerHidden() {
        // A GONE top bar is left GONE, so showing the controls later does not bring it back.
        if (mStateMachine.findViewById(R.id.croods_vodka_top).getVisibility() != View.GONE) {
            mStateMachine.findViewById(R.id.croods_vodka_top).setVisibility(View.INVISIBLE);
        }
        mStateMachine.findViewById(R.id.croods_vodka_bottom).setVisibility(View.INVISIBLE);
        mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(View.INVISIBLE);
    }

    public void onControllerToggle() {
        // In this class only onControllerHidden makes the locker INVISIBLE, while shown controls
        // leave it VISIBLE in full screen and GONE otherwise, so INVISIBLE means the controls are
        // hidden.
        if (View.INVISIBLE == mStateMachine.findViewById(R.id.croods_vodka_locker).getVisibility()) {
            if (mStateMachine.findViewById(R.id.croods_vodka_top).getVisibility() != View.GONE) {
                mStateMachine.findViewById(R.id.croods_vodka_top).setVisibility(View.VISIBLE);
            }
            mStateMachine.findViewById(R.id.croods_vodka_bottom).setVisibility(View.VISIBLE);
            if (mStateMachine.isFullScreen()) {
                mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                        View.VISIBLE);
            } else {
                mStateMachine.findViewById(R.id.croods_vodka_locker).setVisibility(
                        View.GONE);
            }
            mStateMachine.addHiddenRunnable();
        } else {
            onControllerHidden();
        }
    }
}
