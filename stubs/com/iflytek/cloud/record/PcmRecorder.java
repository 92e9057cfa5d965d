/*
 * Opens an AudioRecord with a buffer of at least four chunks. Its own thread then reads one chunk
 * per interval, for example 1280 bytes at 16000 Hz and 40 ms, sleeping against the clock. This
 * continues until the recorder is stopped or interrupted or a read fails. It then releases the
 * AudioRecord and calls onRecordReleased.
 */
package com.iflytek.cloud.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.iflytek.cloud.SpeechError;

import java.util.Arrays;

/**
 * Stand-in for the cloud speech SDK's recorder (com.iflytek.cloud.record.PcmRecorder): a thread that
 * reads 16-bit mono PCM from the microphone through AudioRecord and hands on one fresh array every
 * interval, paced by the clock as a microphone paces it, until stopRecord or interrupt.
 */
public class PcmRecorder extends Thread {

    /**
     * Called on the recorder's thread
     */
    public interface PcmRecordListener {
        void onRecordBuffer(byte[] data, int offset, int length);

        void onError(SpeechError error);

        void onRecordStarted(boolean success);

        void onRecordReleased();
    }

    private static final int ERROR_AUDIO_RECORD = 20006;

    private final int mSampleRate;
    private final int mInterval;
    private volatile boolean mStopped;
    private AudioRecord mRecord;
    private PcmRecordListener mListener;

    public PcmRecorder(int sampleRate, int intervalMs) {
        super("PcmRecorder");
        mSampleRate = sampleRate;
        mInterval = intervalMs;
    }

    public void startRecording(PcmRecordListener listener) throws SpeechError {
        mListener = listener;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), chunkSize() * 4);
        try {
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            mRecord.startRecording();
        } catch (RuntimeException e) {
            // no microphone, or no permission to use it
        }
        if (mRecord == null || mRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            release();
            throw new SpeechError(ERROR_AUDIO_RECORD, "录音机打开失败");
        }
        start();
    }

    public void stopRecord(boolean release) {
        mStopped = true;
    }

    @Override
    public void run() {
        mListener.onRecordStarted(true);
        long start = System.nanoTime() / 1000000;
        for (int chunks = 1; !mStopped; chunks++) {
            byte[] data = new byte[chunkSize()];
            int read = mRecord.read(data, 0, data.length);
            if (read < 0) {
                mListener.onError(new SpeechError(ERROR_AUDIO_RECORD, "录音失败"));
                break;
            }
            if (read > 0) {
                mListener.onRecordBuffer(read == data.length ? data : Arrays.copyOf(data, read), 0, read);
            }
            try {
                Thread.sleep(Math.max(0, start + chunks * mInterval - System.nanoTime() / 1000000));
            } catch (InterruptedException e) {
                break;
            }
        }
        release();
        mListener.onRecordReleased();
    }

    private int chunkSize() {
        return mSampleRate * mInterval / 1000 * 2;
    }

    private void release() {
        if (mRecord != null) {
            if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mRecord.stop();
            }
            mRecord.release();
            mRecord = null;
        }
    }
}
