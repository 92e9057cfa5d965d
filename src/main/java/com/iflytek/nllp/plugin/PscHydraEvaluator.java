/*
 * Singleton that records microphone PCM with PcmRecorder and streams it live into the speech SDK's
 * SpeechEvaluator, keeping a copy in a MemoryFile. startEvaluating sets evaluator parameters,
 * opens the buffer and starts the recorder. The recorder callbacks start scoring once recording
 * begins and append every buffer to both the evaluator and the MemoryFile. On release they call
 * stopEvaluate, which closes the buffer and stops scoring. If mHasError was set through
 * setHasError, stopEvaluate first restarts scoring and replays the buffered audio in 64 KB chunks.
 * Recording ends through stopEvaluating, the optional speech_timeout delay, or a full buffer.
 */
package com.iflytek.nllp.plugin;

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

public class PscHydraEvaluator {
    private static final String TAG = PscHydraEvaluator.class.getSimpleName();
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile PscHydraEvaluator sInstance;
    private SpeechEvaluator mSpeechEvaluator;
    private PcmRecorder mPcmRecorder;
    /**
     * Bytes stored in the MemoryFile so far. It is both the offset for the next write and the
     * length replayed after an error.
     */
    private int mCount = 0;
    /**
     * Read at recorder release and passed to stopEvaluate to choose the replay path; it is reset
     * to false at each start.
     */
    private boolean mHasError;
    /**
     * Bound to the main looper, so the speech_timeout stop runs on the main thread.
     */
    private Handler mHandler;
    /**
     * 录音缓存最大为30M
     */
    public static int MAX_MEMORY_SIZE = 15 * 1024 * 2 * 1024;


    private PscHydraEvaluator() {
        mSpeechEvaluator = SpeechEvaluator.getEvaluator();
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static PscHydraEvaluator getInstance() {
        if (null == sInstance) {
            synchronized (PscHydraEvaluator.class) {
                if (null == sInstance) {
                    sInstance = new PscHydraEvaluator();
                }
            }
        }
        return sInstance;
    }

    public void setHasError(boolean hasError) {
        this.mHasError = hasError;
    }

    public boolean hasError() {
        return mHasError;
    }

    /**
     * 开始录音与评测（如果录音数据超出最大缓存，会停止录音）
     * 整个录音过程，使用MemoryFile给数据进行临时缓存，录音过程有异常时在录音结束后重新写入评测数据
     *
     * @param evaluatorListener 监听
     * @param param             评测所需的参数
     */
    public void startEvaluating(final HydraEvaluateListener evaluatorListener, SpeechParam param) {
        // While a recorder thread is alive, the call returns silently; the listener gets no
        // callback for it.
        if (mPcmRecorder != null && mPcmRecorder.isAlive()) {
            return;
        }
        mCount = 0;
        mHasError = false;
        if (null != mSpeechEvaluator) {
            //设定参数
            mSpeechEvaluator.setParameter("params", null);
            mSpeechEvaluator.setParameter("sub", "ise");
            mSpeechEvaluator.setParameter("rse", "utf-8");
            mSpeechEvaluator.setParameter("plev", "0");
            mSpeechEvaluator.setParameter("skip_type", "easy");
            mSpeechEvaluator.setParameter("track_type", "easy");
            mSpeechEvaluator.setParameter("ent", "see_ch");
            mSpeechEvaluator.setParameter("vad_enable", "false");
            mSpeechEvaluator.setParameter("aue", "speex-wb;7");
            mSpeechEvaluator.setParameter("auf", "audio/L16");
            mSpeechEvaluator.setParameter("rate", "16000");
            mSpeechEvaluator.setParameter("audio_format", "pcm");
            mSpeechEvaluator.setParameter("speech_timeout", "-1");
            mSpeechEvaluator.setParameter("audio_source", "-1");
            Map<String, String> speechParams = param.getSpeechParams();
            String text = "", resId = "";
            String milliseconds = "-1";
            // The page's map can override any fixed value above, with three exceptions. "content"
            // and "speech_timeout" are kept locally and not sent, "sourcePath" is dropped, and
            // audio_source is forced back to -1.
            for (Map.Entry<String, String> entry : speechParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("content".equals(key)) {
                    text = value;
                    continue;
                } else if ("sourcePath".equals(key)) {
                    //QS他们的默认都是语音，目前native传递的是文件，暂参照前端先不处理
                    continue;
                } else if ("speech_timeout".equals(key)) {
                    milliseconds = value;
                    continue;
                }
                if ("audio_source".equals(key)) {
                    value = "-1";
                }
                if ("res_id".equals(key)) {
                    resId = value;
                }
                mSpeechEvaluator.setParameter(key, value);
            }
            // For example, speech_timeout "5000" gives a stop 5 seconds after recording starts. A
            // missing, zero, negative or non-numeric value leaves -1, and then no automatic stop
            // is scheduled.
            int delayTime = -1;
            try {
                delayTime = Integer.parseInt(milliseconds);
            } catch (NumberFormatException e) {
                UnicLog.w(TAG, e.getMessage());
            }
            final int finalDelayTime = delayTime;
            // A non-empty res_id takes precedence over the content text as the input passed to the
            // evaluator.
            final String evaluateText = TextUtils.isEmpty(resId) ? text : resId;
            // The 16000 matches the "rate" parameter set above.
            mPcmRecorder = new PcmRecorder(16000, 40);
            MemoryFile opened = null;
            try {
                MemoryFile memoryFile = new MemoryFile(getMemoryFilePath(), MAX_MEMORY_SIZE);
                opened = memoryFile;
                // Purging is turned off so the buffered audio cannot be reclaimed before a replay
                // reads it.
                memoryFile.allowPurging(false);
                mPcmRecorder.startRecording(new PcmRecorder.PcmRecordListener() {
                    @Override
                    public void onRecordBuffer(byte[] data, int offset, int length) {
                        UnicLog.d(TAG, "onRecordBuffer: start:" + offset + ",end:" + length
                                + "length:" + data.length + ",data=" + Arrays.toString(data));
                        // Each buffer goes to the listener first, then to the live evaluator, and
                        // only then into the MemoryFile.
                        if (null != evaluatorListener) {
                            evaluatorListener.onRecordBuffer(data, offset, length);
                        }
                        if (mSpeechEvaluator != null) {
                            mSpeechEvaluator.writeAudio(data, offset, length);
                        }
                        try {
                            // mCount is the destination offset, so buffers are stored back to
                            // back. With three buffers of length 1280, they land at 0, 1280 and
                            // 2560. On IOException mCount is not advanced. On overflow the buffer
                            // has already reached the evaluator but not the file.
                            memoryFile.writeBytes(data, offset, mCount, length);
                            mCount += length;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            UnicLog.w(TAG, String.format("超出最大%d缓存限制", MAX_MEMORY_SIZE));
                            stopRecord();
                        }
                    }

                    @Override
                    public void onError(SpeechError speechError) {
                        // A recorder error is only logged here; it neither sets mHasError nor
                        // reaches the listener.
                        UnicLog.e(TAG, "speechError:" + speechError.getErrorDescription());
                    }

                    @Override
                    public void onRecordStarted(boolean success) {
                        UnicLog.i(TAG, "onRecordStarted");
                        if (null != evaluatorListener) {
                            evaluatorListener.onRecordStarted(success);
                        }
                        if (mSpeechEvaluator != null) {
                            // Scoring starts only after the recorder reports it has started, so no
                            // audio is written before startEvaluating.
                            mSpeechEvaluator.startEvaluating(evaluateText, null,
                                    evaluatorListener);
                        }
                        if (finalDelayTime > 0) {
                            // This pending stop is cancelled by stopRecord, so an earlier manual
                            // stop does not leave it to fire later.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    stopRecord();
                                }
                            }, finalDelayTime);
                        }
                    }

                    @Override
                    public void onRecordReleased() {
                        UnicLog.i(TAG, "onRecordReleased");
                        if (null != evaluatorListener) {
                            evaluatorListener.onRecordReleased();
                        }
                        if (mSpeechEvaluator != null) {
                            // mHasError is read at release time, so setHasError must be called
                            // before the recorder is released to trigger the replay.
                            stopEvaluate(evaluateText, mSpeechEvaluator,
                                    evaluatorListener, memoryFile, mHasError);
                        }
                    }
                });
            } catch (SpeechError error) {
                UnicLog.e(TAG, "speechError:" + error.getErrorDescription());
                // The recorder did not start and no callback follows, so the buffer is closed and
                // the listener gets the error as a final one.
                opened.close();
                mHasError = true;
                if (null != evaluatorListener) {
                    evaluatorListener.onError(error);
                }
            } catch (Exception e) {
                UnicLog.e(TAG, "error:" + e.getMessage());
                if (opened != null) {
                    opened.close();
                }
            }
        }
    }

    /**
     * 主要处理录音与评测数据的同步
     *
     * @param evaluateText      当前评测的文本或资源id
     * @param speechEvaluator   评测SDK对象
     * @param evaluatorListener 评测结果监听
     * @param memoryFile        当前录音所写的MemoryFile
     * @param hasError          当前录音过程是否有异常
     */
    private void stopEvaluate(String evaluateText, SpeechEvaluator speechEvaluator,
                              HydraEvaluateListener evaluatorListener,
                              MemoryFile memoryFile, boolean hasError) {
        if (hasError) {
            //因为意外再重新开启评测，把缓存的录音数据重新写入后结束评测
            speechEvaluator.startEvaluating(evaluateText, null, evaluatorListener);
            // Waits 100 ms after the restart before the replayed audio is written.
            sleep(100);
            int maxLen = 64 * 1024;
            try {
                // For example, mCount = 150,000 gives chunks of 65,536, 65,536 and 18,928 bytes,
                // each read from offset currLen.
                for (int currLen = 0; currLen < mCount; currLen += maxLen) {
                    int len = mCount - currLen > maxLen ? maxLen : mCount - currLen;
                    byte[] array = new byte[len];
                    memoryFile.readBytes(array, currLen, 0, len);
                    speechEvaluator.writeAudio(array, 0, len);
                }
            } catch (Exception e) {
                UnicLog.e(TAG, e.getMessage());
            } finally {
                speechEvaluator.stopEvaluating();
                memoryFile.close();
            }
        } else {
            memoryFile.close();
            speechEvaluator.stopEvaluating();
        }
    }

    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private String getMemoryFilePath() {
        // The name has one-second resolution. MemoryFile uses it only to label the shared-memory
        // region; nothing is written to disk at this path.
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pcm";
        return new File(HydraConstants.ROOT_PATH + "cache/", fileName).getAbsolutePath();
    }

    /**
     * Clearing mPcmRecorder lets the next startEvaluating pass its guard. Removing the handler
     * callbacks cancels any pending timeout stop. Nothing happens if the recorder is not running.
     */
    private void stopRecord() {
        if (mPcmRecorder != null && mPcmRecorder.isAlive()) {
            mPcmRecorder.stopRecord(true);
            mPcmRecorder.interrupt();
            mPcmRecorder = null;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Stops the recorder before the evaluator. Stopping the recorder can also lead to
     * onRecordReleased, which calls stopEvaluate on its own.
     */
    public void stopEvaluating() {
        stopRecord();
        if (null != mSpeechEvaluator) {
            mSpeechEvaluator.stopEvaluating();
        }
    }

    /**
     * onRecordBuffer is called with the recorder's data, offset and length values.
     */
    interface HydraEvaluateListener extends EvaluatorListener {

        /**
         * The valid bytes are buffer[offset, offset + length); the same values are written to the
         * evaluator and the MemoryFile.
         */
        void onRecordBuffer(byte[] buffer, int offset, int length);

        /**
         * Called before stopEvaluate runs for the session, so the listener learns recording ended
         * before scoring is stopped.
         */
        void onRecordReleased();

        /**
         * Called before scoring is started for the session, with the recorder's success flag
         * passed through.
         */
        void onRecordStarted(boolean success);
    }

}
