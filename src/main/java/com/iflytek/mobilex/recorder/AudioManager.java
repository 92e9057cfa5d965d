package com.iflytek.mobilex.recorder;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.OnStateChangedListener;
import com.iflytek.mobilex.utils.FileUtils;

import java.io.File;
import java.util.UUID;

public class AudioManager {
    private static final String TAG = AudioManager.class.getSimpleName();

    /**
     * managerInstance
     */
    private static AudioManager mInstance;

    /**
     * Save location of audio file
     */
    private String mDir;

    /**
     * audio recorder object
     */
    private AudioTask mAudioTask;

    /**
     * Save the full path of the audio file
     */
    private String mCurrentFilePath;

    /**
     * Audio format
     * 
     * @see {@link AudioFormat}
     */
    private AudioFormat mFormat = AudioFormat.AAC;

    /**
     * state
     */
    private int mState = 0;

    /**
     * Status change listener
     */
    private OnStateChangedListener mStateChangeListener;

    /**
     * True only once the recorder has started; until then getVoiceLevel returns 0.
     */
    private boolean isPrepared;

    /**
     * Prevent new Instance
     */
    private AudioManager(String dir) {
        this.mDir = dir;
    }

    /**
     * Get current file path
     * 
     * @return
     */
    public String getCurrentFilePath() {
        return this.mCurrentFilePath;
    }

    /**
     * Whether the current file is empty
     * 
     * @return
     */
    public boolean isEmptyFile() {
        return FileUtils.isEmptyFile(mCurrentFilePath);
    }

    /**
     * To set audio status listeners
     * 
     * @param listener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.mStateChangeListener = listener;
    }

    /**
     * Gets AudioManager instance, single-case pattern
     * 
     * @return
     */
    public static AudioManager getInstance(String dir) {
        // The directory is taken only on the first call. Later calls return the existing instance
        // with that directory, whatever is passed.
        if (mInstance == null) {
            synchronized (AudioManager.class) {
                if (mInstance == null) {
                    mInstance = new AudioManager(dir);
                }
            }
        }
        return mInstance;
    }

    /**
     * Setting format type for the audio document
     * 
     * @param format
     */
    public void setFormat(AudioFormat format) {
        this.mFormat = format;
    }

    /**
     * Set the format before calling this. The file extension comes from it, and AudioTask picks
     * its encoder from the extension.
     */
    public void prepareAudio() {
        // Cleared first, so a failed prepare leaves the voice level at 0.
        this.isPrepared = false;

        File folder = new File(mDir);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }

        // Without a listener, a failed mkdirs returns silently and the state stays unchanged.
        if (!success) {
            if (mStateChangeListener != null) {
                this.setError(1);
            }
            return;
        }

        // 生成随机文件
        String fileName = generateFileName();
        // The name is a random UUID plus the lowercased format, for example "<uuid>.aac".
        File file = new File(folder, fileName);
        mCurrentFilePath = file.getAbsolutePath();
        mAudioTask = new AudioTask(mCurrentFilePath, this);
        // On failure AudioTask has already called setError, and the state stays 0.
        // mCurrentFilePath still names the unstarted file.
        if (mAudioTask.start()) {
            this.setState(1);
            this.isPrepared = true;
        }
    }

    /**
     * Record status, and notify status listener
     * 
     * @param newState
     */
    void setState(int newState) {
        // 状态一致则直接返回
        if (newState == this.mState) {
            return;
        }
        int preState = this.mState;
        this.mState = newState;
        if (mStateChangeListener != null) {
            mStateChangeListener.onStateChanged(preState, newState);
        }
    }

    /**
     * Gets the current audio state
     * 
     * @return
     */
    public int getCurrentState() {
        return this.mState;
    }

    /**
     * The duration of the current audio, in milliseconds
     * 
     * @return
     */
    public long getCurrentPosition() {
        // Requires prepareAudio to have run at least once; mAudioTask is null before that.
        return mAudioTask.getCurrentPosition();
    }

    /**
     * Reset the state and notify the error listener
     */
    void setError(int code) {
        // The state is captured before the reset, so onStateChanged(pre, 0) fires first (if pre
        // was not 0), then onError with the state recording failed from.
        int preState = this.mState;
        this.setState(0);
        UnicLog.w(TAG, "error:" + code);
        if (mStateChangeListener != null) {
            mStateChangeListener.onError(preState, code);
        }
    }

    /**
     * Generating the random file names
     * 
     * @return
     */
    private String generateFileName() {
        StringBuffer buf = new StringBuffer("");
        buf.append(UUID.randomUUID().toString());
        buf.append(".");
        buf.append(this.mFormat.name().toLowerCase());
        return buf.toString();
    }

    /**
     * Gets the current recording volume level
     * 
     * @param maxLevel
     * @return
     */
    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            // Scales volume against 30. For example, volume 15 with maxLevel 7 gives 3.5,
            // truncated to 3; volume 45 gives 10.5, capped to 7.
            float level = mAudioTask.getVolume() / 30f * maxLevel;
            return (int) Math.min(level, maxLevel);
        }
        return 0;
    }

    /**
     * Release the resources
     */
    public void release() {
        // Only asks the recording thread to stop. The file is finished and closed on that thread,
        // after this returns.
        if (mAudioTask != null) {
            mAudioTask.stop();
        }
    }

    /**
     * When recording in a recording state prompts, the cancellation to be called, delete the file
     */
    public void cancel() {
        // Deletes the file and clears the path, so getCurrentFilePath returns null afterwards.
        release();
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            file.delete();
            mCurrentFilePath = null;
        }
    }

    /**
     * Audio format enumeration
     */
    public enum AudioFormat {
        /**
         * the AAC format
         */
        AAC,
        /**
         * the PCM format
         */
        PCM,
        /**
         * the WAV format
         */
        WAV,
        /**
         * the MP3 format
         */
        MP3
    }
}
