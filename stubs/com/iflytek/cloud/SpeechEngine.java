package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the cloud speech SDK (com.iflytek.cloud): what its engines share. They
 * keep their parameters as text and call their listeners on the main thread, as the SDK does.
 * Audio is 16 kHz 16-bit mono PCM.
 */
abstract class SpeechEngine {

    static final int SAMPLE_RATE = 16000;
    /**
     * Audio at this level (0-30) or above is speech, below it silence
     */
    static final int SPEECH_LEVEL = 10;

    final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<>();

    /**
     * A null value removes the key; ("params", null) removes them all
     */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public synchronized String getParameter(String key) {
        return mParams.get(key);
    }

    int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getParameter(key).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * Loudness from 0 (an RMS of 100 or less) to 30 (an RMS of 3162 or more), 20 dB a decade
     */
    static int level(byte[] pcm, int offset, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8);
            sum += (double) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        return (int) Math.max(0, Math.min(30, 20 * Math.log10(Math.max(rms, 1) / 100)));
    }

    /**
     * Writes the audio to path, behind a WAV header when the name ends in ".wav"; nothing when path
     * is null
     */
    static void save(String path, byte[] pcm) {
        if (path == null) {
            return;
        }
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (path.endsWith(".wav")) {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(pcm.length + 36).put("WAVEfmt ".getBytes()).putInt(16);
                header.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
                header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
                out.write(header.array());
            }
            out.write(pcm);
        } catch (IOException e) {
            // the session's result does not depend on the copy
        }
    }
}
