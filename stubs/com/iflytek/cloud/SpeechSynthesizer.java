package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the cloud speech SDK's synthesizer (com.iflytek.cloud.SpeechSynthesizer). No voice
 * can be had here: each character of the text becomes a tone of its own pitch, 250 ms long at
 * "speed" 50 (shorter when faster), as loud as "volume" says. startSpeaking plays it through
 * AudioTrack, synthesizeToUri writes it to the file (and, with "tts_data_notify" 1, hands on each
 * part in event 21001).
 */
public class SpeechSynthesizer extends SpeechEngine {

    private static final int EVENT_TTS_BUFFER = 21001;
    /**
     * Audio is played and handed on in parts of 100 ms
     */
    private static final int PART = SAMPLE_RATE / 10 * 2;

    private static SpeechSynthesizer sSynthesizer;
    private Speaker mSpeaker;

    public static synchronized SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (sSynthesizer == null) {
            sSynthesizer = new SpeechSynthesizer();
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return sSynthesizer;
    }

    public static synchronized SpeechSynthesizer getSynthesizer() {
        return sSynthesizer;
    }

    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        return speak(text, null, listener);
    }

    public synchronized int synthesizeToUri(String text, String uri, SynthesizerListener listener) {
        return speak(text, uri, listener);
    }

    /**
     * True from the start until the text is done, paused or not
     */
    public synchronized boolean isSpeaking() {
        return mSpeaker != null;
    }

    public synchronized void pauseSpeaking() {
        if (mSpeaker != null) {
            mSpeaker.pause(true);
        }
    }

    public synchronized void resumeSpeaking() {
        if (mSpeaker != null) {
            mSpeaker.pause(false);
        }
    }

    /**
     * Ends speaking with no more callbacks
     */
    public synchronized void stopSpeaking() {
        if (mSpeaker != null) {
            mSpeaker.interrupt();
            mSpeaker = null;
        }
    }

    public boolean destroy() {
        stopSpeaking();
        synchronized (SpeechSynthesizer.class) {
            if (sSynthesizer == this) {
                sSynthesizer = null;
            }
        }
        return true;
    }

    private int speak(String text, String uri, SynthesizerListener listener) {
        stopSpeaking();
        int samplesPerChar = SAMPLE_RATE / 4 * 50 / Math.max(1, getInt("speed", 50));
        mSpeaker = new Speaker(text == null ? "" : text, samplesPerChar, uri, listener);
        mSpeaker.start();
        return 0;
    }

    private synchronized boolean isCurrent(Speaker speaker) {
        return mSpeaker == speaker;
    }

    private class Speaker extends Thread {

        private final String mText;
        private final int mSamplesPerChar;
        private final String mUri;
        private final SynthesizerListener mListener;
        private boolean mPaused;

        Speaker(String text, int samplesPerChar, String uri, SynthesizerListener listener) {
            super("SpeechSynthesizer");
            mText = text;
            mSamplesPerChar = samplesPerChar;
            mUri = uri;
            mListener = listener;
        }

        /**
         * Speaking to a file does not pause
         */
        synchronized void pause(boolean pause) {
            if (mUri != null || mPaused == pause) {
                return;
            }
            mPaused = pause;
            notifyAll();
            post(pause ? mListener::onSpeakPaused : mListener::onSpeakResumed);
        }

        @Override
        public void run() {
            byte[] pcm = tones(mText, mSamplesPerChar, getInt("volume", 50));
            // All the audio is made before any of it is played or saved, so one call reports the
            // whole text as buffered. The SDK reports buffering step by step as synthesis goes on.
            post(() -> mListener.onBufferProgress(100, 0, mText.length(), null));
            try {
                if (mUri != null) {
                    save(mUri, pcm);
                    if (getInt("tts_data_notify", 0) == 1) {
                        for (int offset = 0; offset < pcm.length; offset += PART) {
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("buffer", Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + PART)));
                            post(() -> mListener.onEvent(EVENT_TTS_BUFFER, 0, 0, bundle));
                        }
                    }
                } else {
                    play(pcm);
                }
            } catch (InterruptedException e) {
                return;
            }
            synchronized (SpeechSynthesizer.this) {
                if (!isCurrent(this)) {
                    return;
                }
                mSpeaker = null;
            }
            post(() -> mListener.onCompleted(null));
        }

        private void play(byte[] pcm) throws InterruptedException {
            post(mListener::onSpeakBegin);
            AudioTrack track = new AudioTrack(getInt("stream_type", 3), SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(PART, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)), AudioTrack.MODE_STREAM);
            try {
                track.play();
                long clock = System.nanoTime() / 1000000;
                for (int offset = 0; offset < pcm.length; offset += PART) {
                    synchronized (this) {
                        if (mPaused) {
                            track.pause();
                            long pausedAt = System.nanoTime() / 1000000;
                            while (mPaused) {
                                wait();
                            }
                            clock += System.nanoTime() / 1000000 - pausedAt;
                            track.play();
                        }
                    }
                    int length = Math.min(PART, pcm.length - offset);
                    track.write(pcm, offset, length);
                    final int played = offset + length;
                    final int position = (played / 2 - 1) / mSamplesPerChar;
                    post(() -> mListener.onSpeakProgress(played * 100 / pcm.length, position, position + 1));
                    Thread.sleep(Math.max(0, clock + played / 2 * 1000L / SAMPLE_RATE - System.nanoTime() / 1000000));
                }
            } finally {
                track.release();
            }
        }
    }

    /**
     * One tone a character, swelling and fading so that characters are heard apart
     */
    private static byte[] tones(String text, int samplesPerChar, int volume) {
        ByteBuffer pcm = ByteBuffer.allocate(text.length() * samplesPerChar * 2).order(ByteOrder.LITTLE_ENDIAN);
        double amplitude = 32767 * Math.max(0, Math.min(100, volume)) / 100.0;
        for (int c = 0; c < text.length(); c++) {
            double frequency = 200 + text.charAt(c) % 24 * 25;
            for (int i = 0; i < samplesPerChar; i++) {
                double envelope = Math.sin(Math.PI * i / samplesPerChar);
                pcm.putShort((short) (amplitude * envelope * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
            }
        }
        return pcm.array();
    }
}
