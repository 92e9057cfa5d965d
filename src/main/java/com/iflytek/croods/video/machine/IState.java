/*
 * Callbacks that the state machine forwards to its current state: player state changes and events,
 * state and activity lifecycle, stop and hardware-acceleration errors, progress ticks, and
 * controller clicks, drags and visibility toggles.
 */
package com.iflytek.croods.video.machine;

import org.videolan.libvlc.MediaPlayer;

/**
 * 此接口为状态机和状态沟通的接口，在状态机中为各个生命周期、事件、操作回调的方法，在状态中为响应回调的动作。
 * 简单来说，状态被无情的拆成了这两部分。
 */
public interface IState {
    void onMediaPlayerStateChaged();
    void onMediaPlayerEvent(MediaPlayer.Event event);

    void onStateCreate();
    void onActivityPause();
    void onActivityDestroy();
    void onStateDestroy();
    void setSavedTime(int time);
    void onStop();
    void onHardwareAccelerationError();

    void onProgressUpdate();
    void onPlayClicked();
    void onSeekDragged(int time);

    void onLockClicked();
    void onCloseClicked();

    void onControllerHidden();
    void onControllerToggle();
}
