/*
 * Plays one local audio file at a time through MediaPlayer and reports to an optional listener.
 * State is 0 when idle and 2 while playing. Error code 1 covers a missing file, an IO failure or a
 * playback error, and code 2 a rejected data source. Starting always stops the current player
 * first, and both completion and playback errors end in stopPlayback, so at most one MediaPlayer
 * is held.
 */
package com.iflytek.mobilex.audioPlayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;

import java.io.File;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private MediaPlayer mPlayer = null;

    /**
     * 当前状态
     */
    private int mState = 0;

    private OnStateChangedListener mOnStateChangedListener = null;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.mOnStateChangedListener = listener;
    }

    /**
     * 校验音频文件是否有效
     * 
     * @param audioPath
     * @return
     */
    private boolean checkFile(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return false;
        }

        File file = new File(audioPath);
        // isFile is false for directories and for paths that do not exist, so both are refused
        // before any MediaPlayer is created.
        return file.isFile();
    }

    /**
     * 获取当前状态
     * 
     * @return
     */
    public int getCurrentState() {
        return this.mState;
    }

    /**
     * 获取当前音频总时长
     * 
     * @return
     */
    public int getDuration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }

    /**
     * 获取当前播放进度
     * 
     * @return
     */
    public int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    /**
     * 开始语音播放
     * 
     * @param audioPath
     */
    public void startPlayback(String audioPath) {
        // 初始化状态
        stopPlayback();

        // 先进行有效性检查
        if (checkFile(audioPath) == false) {
            setError(1);
            return;
        }

        /**
         * 执行播放逻辑
         */
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setOnPreparedListener(null);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(audioPath);
            // prepare is synchronous, so the file is ready before start and no prepared callback
            // is needed.
            mPlayer.prepare();
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            setError(1);
            // Releasing and clearing the player on failure makes getDuration and
            // getCurrentPosition fall back to 0 and makes stopPlayback do nothing.
            mPlayer.release();
            mPlayer = null;
            return;
        } catch (IllegalArgumentException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            setError(2);
            mPlayer.release();
            mPlayer = null;
            return;
        }

        /**
         * 监听播放完毕事件
         */
        mPlayer.setOnCompletionListener(this);

        /**
         * 监听播放异常
         */
        mPlayer.setOnErrorListener(this);

        mPlayer.start();
        setState(2);
    }

    /**
     * 停止语音播放
     */
    public void stopPlayback() {
        if (mPlayer == null) {
            return;
        }

        mPlayer.stop();
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
        setState(0);
    }

    /**
     * 记录状态
     * 
     * @param state
     */
    private void setState(int state) {
        // Listeners hear only real transitions; setting the same state again is ignored.
        if (state == this.mState) {
            return;
        }

        int preState = this.mState;
        this.mState = state;
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(preState, state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        UnicLog.w(TAG, "Play onError");
        stopPlayback();
        setError(1);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setError(int errorCode) {
        // The error reports the current state without changing it; when called from onError that
        // state is 0, because stopPlayback ran first.
        int preState = this.mState;
        UnicLog.w(TAG, "error:" + errorCode);
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(preState, errorCode);
        }
    }
}
