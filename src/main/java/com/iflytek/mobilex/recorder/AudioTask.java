/*
 * Records mono 16-bit microphone audio on a background thread and writes it as WAV, AAC, MP3 or
 * raw PCM, chosen by the file name's ending. start opens an AudioRecord at the first sample rate
 * that works, sets up the matching encoder, and does the first read before the thread runs, so run
 * begins with data in tempBuffer. The thread repeats encode and write, then volume, then the next
 * read, until stop clears isStart. It then finishes the file and closes the recorder and encoder.
 * Failures reach the owning AudioManager as error codes: 1 for IO, 2 for no usable rate, 4 for an
 * empty read.
 */
package com.iflytek.mobilex.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.czt.mp3recorder.util.LameUtil;
import com.iflytek.croods.AACEncoder;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.StreamUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioTask implements Runnable {
    private static final String TAG = AudioTask.class.getSimpleName();
    /**
     * Static, so every AudioTask shares it; rates are tried in this order until a recorder opens.
     */
    private static int[] sampleRates = { 16000, 44100, 22050, 11025, 8000, 4000 };
    private int mSampleRate = 16000;
    public static final int DEFAULT_LAME_MP3_QUALITY = 7;
    public static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
    public static final int DEFAULT_FRAME_COUNT = 160;
    private AudioRecord recordInstance;
    private AudioManager mAudioManager;
    private boolean isStart = false;
    private int volume = 0;
    private int bufferRead = -1;
    private int minBufferSize;
    private byte[] tempBuffer;
    private String mFileName;

    private boolean isWav;
    private boolean isMp3;
    private boolean isAac;

    private long mStartTime = 0;
    private long mVoicePosition = 0;
    private AACEncoder aacEncoder;
    private long hAac;
    private int bufferSize;

    public AudioTask(String fileName, AudioManager manager) {
        this.mAudioManager = manager;
        this.mFileName = fileName;
    }

    /**
     * Overwrites the first entry of the shared static array, so it changes the first rate tried by
     * all later tasks, not only this one.
     */
    public AudioTask sampleRateInHz(int hz) {
        sampleRates[0] = hz;
        return this;
    }

    public boolean start() {
        bufferRead = -1;
        this.isStart = openRecorder();
        if (this.isStart) {
            new Thread(this).start();
        }
        return this.isStart;
    }

    private boolean openRecorder() {
        // A file name ending in none of the three suffixes is written as raw PCM.
        this.isAac = this.mFileName.endsWith("aac");
        this.isWav = this.mFileName.endsWith("wav");
        this.isMp3 = this.mFileName.endsWith("mp3");
        boolean success = false;
        for (int i = 0; i < sampleRates.length; i++) {
            try {
                minBufferSize = AudioRecord.getMinBufferSize(sampleRates[i], AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (isMp3) {
                    // 按帧长对齐缓冲区
                    int halfSamples = minBufferSize / 2;
                    int remainder = halfSamples % DEFAULT_FRAME_COUNT;
                    if (remainder != 0) {
                        // Pads the buffer to whole 160-sample frames: 1300 bytes is 650 samples
                        // with remainder 10, so it grows to 800 samples, which is 1600 bytes.
                        minBufferSize = (halfSamples + (DEFAULT_FRAME_COUNT - remainder)) * 2;
                    }
                    // Output buffer for the MP3 encoder: for 1600 input bytes it is 2 × 1600 ×
                    // 1.25 + 7200 = 11200 bytes.
                    bufferSize = (int) (2 * minBufferSize * 1.25 + 7200);

                    LameUtil.init(sampleRates[i], 1, sampleRates[i], DEFAULT_LAME_MP3_BIT_RATE,
                            DEFAULT_LAME_MP3_QUALITY);
                } else if (isAac) {
                    if (minBufferSize < 2048) {
                        minBufferSize = 2048;
                    }
                    aacEncoder = new AACEncoder();
                    hAac = aacEncoder.open(sampleRates[i], 1);
                    // Bytes per encoder input at 2 bytes per 16-bit sample; for example, 1024
                    // input samples give 2048 bytes.
                    bufferSize = aacEncoder.inputSamples * 16 / 8;
                    // Rounded up to whole encoder inputs, so run encodes every byte of a read.
                    minBufferSize = (minBufferSize + bufferSize - 1) / bufferSize * bufferSize;
                } else {
                    if (minBufferSize < 2048) {
                        minBufferSize = 2048;
                    }
                    bufferSize = minBufferSize;
                }

                tempBuffer = new byte[minBufferSize];

                recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i],
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

                recordInstance.setPositionNotificationPeriod(DEFAULT_FRAME_COUNT);
                recordInstance.startRecording();
                mSampleRate = sampleRates[i];
                success = true;
            } catch (Exception e) {
                closeRecorder();
            }
            if (recordInstance != null && success) {
                break;
            }
        }
        if (recordInstance == null || !success) {
            closeRecorder();
            mAudioManager.setError(2);
            return false;
        }

        // The first read happens here, so a recorder that opens but yields no data is reported as
        // error 4 before any thread or file exists.
        bufferRead = recordInstance.read(tempBuffer, 0, minBufferSize);
        if (bufferRead <= 0) {
            closeRecorder();
            mAudioManager.setError(4);
            return false;
        }

        return true;
    }

    public void stop() {
        this.isStart = false;
    }

    /**
     * Milliseconds since run started; after stop it returns the last value computed while
     * recording.
     */
    public long getCurrentPosition() {
        if (this.isStart) {
            mVoicePosition = System.currentTimeMillis() - mStartTime;
        }
        return mVoicePosition;
    }

    private void closeRecorder() {
        this.isStart = false;
        if (this.recordInstance != null) {
            // A recorder that never started (uninitialised at this rate) would throw on stop().
            if (this.recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.recordInstance.stop();
            }
            this.recordInstance.release();
            this.recordInstance = null;
        }
        if (aacEncoder != null) {
            aacEncoder.close(this.hAac);
            // Cleared so a second close (in the catch, then after all rates failed) skips it.
            aacEncoder = null;
        }
        if (isMp3) {
            LameUtil.close();
        }
    }

    @Override
    public void run() {
        mStartTime = System.currentTimeMillis();
        mVoicePosition = 0;
        RandomAccessFile outFile = null;
        try {
            outFile = new RandomAccessFile(this.mFileName, "rw");
            if (isWav) {
                // A header with data size 0 reserves the first 44 bytes; it is rewritten once the
                // real size is known.
                byte[] header = AudioUtil.getWaveFileHeader(0, mSampleRate, 1, 16);
                outFile.write(header);
            }
            while (this.isStart) {
                if (bufferRead > 0) {
                    // How many encoder inputs fit in one read: several for AAC, exactly 1 for PCM,
                    // where both sizes match, and 0 for MP3, where bufferSize is larger, hence the
                    // floor of 1.
                    int cnt = minBufferSize / bufferSize;

                    if (cnt < 1) {
                        cnt = 1;
                    }

                    for (int i = 0; i < cnt; i++) {
                        if (isAac) {
                            byte[] outAac = new byte[bufferSize];
                            System.arraycopy(tempBuffer, bufferSize * i, outAac, 0, bufferSize);
                            outFile.write(aacEncoder.encode(hAac, outAac, outAac.length));
                        } else if (isMp3) {
                            byte[] outMp3 = new byte[bufferSize];
                            // The MP3 branch encodes the whole tempBuffer in its single pass,
                            // passing the same samples for both channel arguments.
                            short[] outShort = AudioUtil.bytesToShort(tempBuffer);
                            int encodedBytesLen = LameUtil.encode(outShort, outShort, outShort.length, outMp3);
                            if (encodedBytesLen > 0) {
                                outFile.write(outMp3, 0, encodedBytesLen);
                            }
                        } else {
                            // Raw and WAV output write the whole buffer, not only bufferRead
                            // bytes.
                            outFile.write(tempBuffer);
                        }
                    }

                    if (this.isStart) {
                        // Volume is measured on the buffer just written, before the next read
                        // overwrites it.
                        volume = VolumeUtil.computeVolume(tempBuffer, bufferRead);
                        bufferRead = recordInstance.read(tempBuffer, 0, minBufferSize);
                    } else {
                        volume = 0;
                        break;
                    }
                } else {
                    // A failed read ends the thread with error 4 and skips the WAV header update
                    // and MP3 flush; the finally block still closes the recorder and file.
                    mAudioManager.setError(4);
                    return;
                }
            }
            if (isWav) {
                // The data length is everything after the 44-byte header.
                int fileSize = (int) outFile.length() - 44;
                outFile.seek(0);
                // 更新wav文件头
                byte[] header = AudioUtil.getWaveFileHeader(fileSize, mSampleRate, 1, 16);
                outFile.write(header);
            }
            if (isMp3) {
                byte[] outMp3 = new byte[bufferSize];
                // The flush writes out frames still held in the encoder, so the end of the
                // recording is kept.
                int encodedBytesLen = LameUtil.flush(outMp3);
                if (encodedBytesLen > 0) {
                    outFile.write(outMp3, 0, encodedBytesLen);
                }
            }
            mAudioManager.setState(0);
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            mAudioManager.setError(1);
        } finally {
            closeRecorder();
            StreamUtils.close(outFile);
        }
    }

    public int getVolume() {
        return volume;
    }
}
