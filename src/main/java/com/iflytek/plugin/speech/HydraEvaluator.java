/*
 * Runs one speech evaluation at a time through a process-wide instance. It records PCM at 16000 Hz
 * itself, feeds each buffer both to the SpeechEvaluator and to an in-memory cache, and forwards
 * recorder events to the caller's listener. The evaluation session begins once recording has
 * started, and an optional timeout stops recording automatically. On release the session is
 * stopped. If the error flag is set at that moment, a new session is opened and the cached audio
 * is replayed into it first. mCount and mHasError are shared between the recording callbacks and
 * that final replay.
 */
package com.iflytek.plugin.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.MemoryFile;
import android.text.TextUtils;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.record.PcmRecorder;
import com.iflytek.croods.speech.SpeechParam;
import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.logger.UnicLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * 语音评测引擎
 */
public class HydraEvaluator {

    private static final String TAG = "HydraEvaluator";

    /**
     * Double-checked locking: volatile keeps other threads from seeing a partly built instance.
     */
    private static volatile HydraEvaluator sInstance;
    private PcmRecorder mPcmRecorder;
    private SpeechEvaluator mSpeechEvaluator;
    /**
     * Bytes cached so far. This is both the next write offset in the memory file and the replay
     * length.
     */
    private int mCount = 0;
    /**
     * Cache capacity, 30 * 1024 * 1024 = 31457280 bytes. A buffer that would pass it ends the
     * recording.
     */
    public static int MAX_MEMORY_SIZE = 30 * 1024 * 1024;
    /**
     * Read on release to choose between a plain stop and replaying the cache. It is reset at each
     * start and set when startup throws a SpeechError.
     */
    private boolean mHasError;
    /**
     * Main-thread handler that carries the timeout stop. stopRecord clears it.
     */
    private Handler mHandler;

    private HydraEvaluator() {
        mSpeechEvaluator = SpeechEvaluator.getEvaluator();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static HydraEvaluator getInstance() {
        if (sInstance == null) {
            synchronized (HydraEvaluator.class) {
                if (sInstance == null) {
                    sInstance = new HydraEvaluator();
                }
            }
        }
        return sInstance;
    }

    public void setHasError(boolean hasError) {
        mHasError = hasError;
    }

    public boolean hasError() {
        return mHasError;
    }

    /**
     * 开始评测
     */
    public void startEvaluating(final HydraEvaluateListener evaluatorListener, final SpeechParam param) {
        // A live recorder means a session is running, so the call is ignored. stopRecord nulls the
        // recorder, which lets a later start proceed.
        if (mPcmRecorder != null && mPcmRecorder.isAlive()) {
            return;
        }
        // Per-session reset, so the cache fills from offset 0 and the replay covers only this
        // recording.
        mCount = 0;
        mHasError = false;

        if (mSpeechEvaluator != null) {
            // 设置参数
            mSpeechEvaluator.setParameter("params", null);
            mSpeechEvaluator.setParameter("sub", "ise");
            mSpeechEvaluator.setParameter("rse", "utf-8");
            mSpeechEvaluator.setParameter("plev", "0");
            mSpeechEvaluator.setParameter("skip_type", "easy");
            mSpeechEvaluator.setParameter("track_type", "easy");
            mSpeechEvaluator.setParameter("ent", "see_ch");
            // 关闭内部VAD
            mSpeechEvaluator.setParameter("vad_enable", "false");
            mSpeechEvaluator.setParameter("aue", "speex-wb;7");
            mSpeechEvaluator.setParameter("auf", "audio/L16");
            // 设置采样率
            mSpeechEvaluator.setParameter("rate", "16000");
            mSpeechEvaluator.setParameter("audio_format", "pcm");
            // 设置判停时长
            mSpeechEvaluator.setParameter("speech_timeout", "-1");
            // 设置音频流来源为-1，音频由录音机回调写入
            mSpeechEvaluator.setParameter("audio_source", "-1");

            // Caller parameters are applied after the fixed ones and override them, with these
            // exceptions. Content and speech_timeout are kept locally instead of set, sourcePath
            // is dropped, and audio_source is forced to "-1". res_id is both set and remembered.
            Map<String, String> speechParams = param.getSpeechParams();
            String content = "";
            String resId = "";
            String timeout = "-1";
            for (Map.Entry<String, String> entry : speechParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("content".equals(key)) {
                    content = value;
                    continue;
                } else if ("audio_source".equals(key)) {
                    // 只对-1的情况做处理
                    value = "-1";
                } else if ("speech_timeout".equals(key)) {
                    timeout = value;
                    continue;
                } else if ("sourcePath".equals(key)) {
                    // 忽略对文件的设置
                    continue;
                } else if ("res_id".equals(key)) {
                    resId = value;
                }
                mSpeechEvaluator.setParameter(key, value);
            }

            // A missing or non-numeric speech_timeout leaves -1, so no automatic stop is
            // scheduled. For example, "5000" stops recording 5000 ms after it starts.
            int timeoutMs = -1;
            try {
                timeoutMs = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                UnicLog.w(TAG, e.getMessage());
            }
            final int speechTimeout = timeoutMs;
            // A non-empty res_id is evaluated in place of content.
            final String finalContent = TextUtils.isEmpty(resId) ? content : resId;
            mPcmRecorder = new PcmRecorder(16000, 40);

            MemoryFile opened = null;
            try {
                final MemoryFile file = new MemoryFile(getMemoryFilePath(),
                        MAX_MEMORY_SIZE);
                opened = file;
                // Purging is turned off so the system cannot discard the cached audio before a
                // replay reads it.
                file.allowPurging(false);
                mPcmRecorder.startRecording(new PcmRecorder.PcmRecordListener() {
                    @Override
                    public void onRecordBuffer(final byte[] data, int offset, int length) {
                        UnicLog.d(TAG, "onRecordBuffer: start:" + offset + ",end:" + length + "length:" + data.length + ",data=" + Arrays.toString(data));
                        if (evaluatorListener != null) {
                            evaluatorListener.onRecordBuffer(data, offset, length);
                        }
                        if (mSpeechEvaluator != null) {
                            mSpeechEvaluator.writeAudio(data, offset, length);
                        }
                        try {
                            // The cache gets data.length bytes at offset mCount. A write past
                            // MAX_MEMORY_SIZE throws IndexOutOfBoundsException, which stops
                            // recording rather than growing the cache.
                            file.writeBytes(data, 0, mCount, data.length);
                            mCount += data.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            UnicLog.w(TAG, String.format("超出最大%d缓存限制", MAX_MEMORY_SIZE));
                            stopRecord();
                        }
                    }

                    @Override
                    public void onError(SpeechError speechError) {
                        UnicLog.e(TAG, "speechError:" + speechError.getErrorDescription());
                    }

                    @Override
                    public void onRecordStarted(boolean success) {
                        UnicLog.i(TAG, "onRecordStarted");
                        if (evaluatorListener != null) {
                            evaluatorListener.onRecordStarted(success);
                        }
                        if (mSpeechEvaluator != null) {
                            // The evaluation session starts only once the recorder reports
                            // started, and the evaluator's callbacks go to the same listener.
                            mSpeechEvaluator.startEvaluating(finalContent, null,
                                    evaluatorListener);
                        }
                        if (speechTimeout <= 0) {
                            return;
                        }
                        // Posted on the main thread. stopRecord removes it if recording ends
                        // earlier.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                stopRecord();
                            }
                        }, speechTimeout);
                    }

                    @Override
                    public void onRecordReleased() {
                        UnicLog.i(TAG, "onRecordReleased");
                        if (evaluatorListener != null) {
                            evaluatorListener.onRecordReleased();
                        }
                        if (mSpeechEvaluator != null) {
                            // mHasError is read at release time, so a flag set during recording
                            // through setHasError selects the replay path.
                            stopEvaluate(finalContent, mSpeechEvaluator, evaluatorListener, file, mHasError);
                        }
                    }
                });
            } catch (SpeechError speechError) {
                UnicLog.e(TAG, "speechError:" + speechError.getErrorDescription());
                // The recorder never started, so no release closes the cache and nothing was
                // recorded to retry with: the error is final.
                opened.close();
                mHasError = true;
                if (evaluatorListener != null) {
                    evaluatorListener.onError(speechError);
                }
            } catch (Exception e) {
                // Other failures close the cache but leave the error flag and the listener
                // untouched.
                UnicLog.e(TAG, "error:" + e.getMessage());
                if (opened != null) {
                    opened.close();
                }
            }
        }
    }

    /**
     * 结束评测，出错时把缓存的录音重新送去评测
     */
    private void stopEvaluate(String target, SpeechEvaluator speechEvaluator,
                              HydraEvaluateListener evaluatorListener, MemoryFile file,
                              boolean hasError) {
        if (hasError) {
            // Opens a new session for the same target, waits 100 ms, then writes the cached bytes
            // into it.
            speechEvaluator.startEvaluating(target, null, evaluatorListener);
            try {
                sleep(100);
                int count = 0;
                int size = 64 * 1024;
                // Sends 64 KiB pieces until mCount bytes are sent. For example, mCount 150000
                // sends 65536, 65536, then 18928 bytes.
                while (count < mCount) {
                    if (mCount - count > size) {
                        byte[] evaluateBuffer = new byte[size];
                        file.readBytes(evaluateBuffer, count, 0,
                                evaluateBuffer.length);
                        speechEvaluator.writeAudio(evaluateBuffer, 0,
                                evaluateBuffer.length);
                        count += size;
                    } else {
                        byte[] evaluateBuffer = new byte[mCount - count];
                        file.readBytes(evaluateBuffer, count, 0,
                                evaluateBuffer.length);
                        speechEvaluator.writeAudio(evaluateBuffer, 0,
                                evaluateBuffer.length);
                        count += mCount - count;
                    }
                }
            } catch (Exception e) {
                UnicLog.e(TAG, e.getMessage());
            } finally {
                // In finally, so the session is stopped and the cache closed even if a read or
                // write throws partway.
                speechEvaluator.stopEvaluating();
                file.close();
            }
        } else {
            // Without an error the cache is not needed, so it is closed and the session that
            // already received live audio is stopped.
            file.close();
            speechEvaluator.stopEvaluating();
        }
    }

    /**
     * sleep
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取内存文件地址
     */
    private String getMemoryFilePath() {
        // Second-resolution timestamp name under ROOT_PATH's "cache/" folder, used as the
        // MemoryFile name.
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pcm";
        return new File(HydraConstants.ROOT_PATH + "cache/", fileName).getAbsolutePath();
    }

    /**
     * 停止录音
     */
    private void stopRecord() {
        // Acts only on a live recorder. The recorder is stopped and interrupted, and nulling the
        // field allows the next startEvaluating. Clearing the handler cancels a pending timeout
        // stop.
        if (mPcmRecorder != null && mPcmRecorder.isAlive()) {
            mPcmRecorder.stopRecord(true);
            mPcmRecorder.interrupt();
            mPcmRecorder = null;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 手动停止录音评测
     */
    public void stopEvaluating() {
        // Stops the recorder first, then the evaluator directly. This also runs when no recorder
        // is alive.
        stopRecord();
        if (mSpeechEvaluator != null) {
            mSpeechEvaluator.stopEvaluating();
        }
    }

    /**
     * Adds recorder events to the evaluator callbacks. startEvaluating passes each recorder
     * callback to these methods before acting on it itself.
     */
    interface HydraEvaluateListener extends EvaluatorListener {
        /**
         * 返回录音缓冲
         */
        void onRecordBuffer(byte[] buffer, int offset, int length);

        /**
         * 录音结束
         */
        void onRecordReleased();

        /**
         * 录音开始
         */
        void onRecordStarted(boolean success);
    }
}
