package com.iflytek.cloud;

import android.content.Context;
import android.util.Xml;

import com.iflytek.cloud.record.PcmRecorder;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the cloud speech SDK's evaluator (com.iflytek.cloud.SpeechEvaluator). It records
 * from the microphone itself, or takes the audio written to it when "audio_source" is -1, and
 * scores the reading against the text from the audio alone: how much of the time the text takes
 * at an ordinary pace was spoken (integrity) and how much of that was voiced rather than pauses
 * (fluency). The result is XML in the SDK's layout; with no audio it is empty.
 */
public class SpeechEvaluator extends SpeechEngine {

    /**
     * 10 ms of audio, the unit of the result's positions
     */
    private static final int FRAME = SAMPLE_RATE / 100 * 2;
    /**
     * An ordinary pace: 250 ms a character
     */
    private static final int FRAMES_PER_CHAR = 25;
    /**
     * Silence this long (300 ms) inside speech is a pause
     */
    private static final int PAUSE_FRAMES = 30;

    private static SpeechEvaluator sEvaluator;
    private Session mSession;

    private static class Session {
        final String text;
        final EvaluatorListener listener;
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        PcmRecorder recorder;

        Session(String text, EvaluatorListener listener) {
            this.text = text == null ? "" : text;
            this.listener = listener;
        }
    }

    public static synchronized SpeechEvaluator createEvaluator(Context context, InitListener listener) {
        if (sEvaluator == null) {
            sEvaluator = new SpeechEvaluator();
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return sEvaluator;
    }

    public static synchronized SpeechEvaluator getEvaluator() {
        return sEvaluator;
    }

    public synchronized int startEvaluating(String text, String params, EvaluatorListener listener) {
        cancel();
        final Session session = new Session(text, listener);
        mSession = session;
        post(listener::onBeginOfSpeech);
        if ("-1".equals(getParameter("audio_source"))) {
            return 0;
        }
        session.recorder = new PcmRecorder(SAMPLE_RATE, 40);
        try {
            session.recorder.startRecording(new PcmRecorder.PcmRecordListener() {
                @Override
                public void onRecordBuffer(byte[] data, int offset, int length) {
                    write(session, data, offset, length);
                }

                @Override
                public void onError(SpeechError error) {
                    fail(session, error);
                }

                @Override
                public void onRecordStarted(boolean success) {
                }

                @Override
                public void onRecordReleased() {
                    finish(session);
                }
            });
        } catch (SpeechError e) {
            fail(session, e);
            return e.getErrorCode();
        }
        int timeout = getInt("speech_timeout", -1);
        if (timeout > 0) {
            mMainHandler.postDelayed(() -> stop(session), timeout);
        }
        return 0;
    }

    public boolean writeAudio(byte[] data, int offset, int length) {
        Session session;
        synchronized (this) {
            session = mSession;
        }
        return session != null && write(session, data, offset, length);
    }

    public synchronized void stopEvaluating() {
        Session session = mSession;
        if (session != null && session.recorder != null) {
            stop(session);
        } else if (session != null) {
            finish(session);
        }
    }

    public synchronized boolean isEvaluating() {
        return mSession != null;
    }

    /**
     * Ends the session with no result
     */
    public synchronized void cancel() {
        Session session = mSession;
        mSession = null;
        if (session != null && session.recorder != null) {
            session.recorder.stopRecord(true);
        }
    }

    public boolean destroy() {
        cancel();
        synchronized (SpeechEvaluator.class) {
            if (sEvaluator == this) {
                sEvaluator = null;
            }
        }
        return true;
    }

    private boolean write(final Session session, byte[] data, int offset, int length) {
        synchronized (this) {
            if (session != mSession) {
                return false;
            }
            session.audio.write(data, offset, length);
        }
        final byte[] chunk = Arrays.copyOfRange(data, offset, offset + length);
        post(() -> session.listener.onVolumeChanged(level(chunk, 0, chunk.length), chunk));
        return true;
    }

    private synchronized void stop(Session session) {
        if (session == mSession) {
            session.recorder.stopRecord(true);
        }
    }

    private synchronized void fail(final Session session, final SpeechError error) {
        if (session != mSession) {
            return;
        }
        cancel();
        post(() -> session.listener.onError(error));
    }

    private synchronized void finish(final Session session) {
        if (session != mSession) {
            return;
        }
        mSession = null;
        byte[] pcm = session.audio.toByteArray();
        save(getParameter("ise_audio_path"), pcm);
        final String result = pcm.length == 0 ? "" : score(session.text, pcm);
        post(() -> {
            session.listener.onEndOfSpeech();
            session.listener.onResult(new EvaluatorResult(result), true);
        });
    }

    private String score(String text, byte[] pcm) {
        int frames = pcm.length / FRAME;
        int first = -1;
        int last = -1;
        int voiced = 0;
        int pauses = 0;
        int silence = 0;
        for (int i = 0; i < frames; i++) {
            if (level(pcm, i * FRAME, FRAME) < SPEECH_LEVEL) {
                silence++;
                continue;
            }
            if (first < 0) {
                first = i;
            } else if (silence >= PAUSE_FRAMES) {
                pauses++;
            }
            last = i;
            voiced++;
            silence = 0;
        }
        int spoken = first < 0 ? 0 : last - first + 1;
        float integrity = 100f * Math.min(1f, spoken / (float) (Math.max(1, text.length()) * FRAMES_PER_CHAR));
        float fluency = spoken == 0 ? 0 : Math.max(0, 100f * voiced / spoken - 10 * pauses);
        String category = getParameter("category") == null ? "read_sentence" : getParameter("category");
        try {
            StringWriter out = new StringWriter();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out);
            xml.startDocument("utf-8", null);
            // Only the top element and its totals are written, while the SDK's result also lists
            // each sentence, word and syllable inside it.
            xml.startTag(null, "xml_result").startTag(null, category)
                    .attribute(null, "lan", "en_us".equals(getParameter("language")) ? "en" : "cn")
                    .attribute(null, "type", "study").startTag(null, "rec_paper").startTag(null, category)
                    .attribute(null, "content", text)
                    .attribute(null, "beg_pos", String.valueOf(Math.max(first, 0)))
                    .attribute(null, "end_pos", String.valueOf(last + 1))
                    .attribute(null, "time_len", String.valueOf(frames))
                    .attribute(null, "except_info", "0")
                    .attribute(null, "is_rejected", String.valueOf(spoken == 0))
                    .attribute(null, "integrity_score", format(integrity))
                    .attribute(null, "fluency_score", format(fluency))
                    .attribute(null, "total_score", format((integrity + fluency) / 2))
                    .endTag(null, category).endTag(null, "rec_paper").endTag(null, category).endTag(null, "xml_result");
            xml.endDocument();
            return out.toString();
        } catch (IOException e) {
            // a StringWriter does not fail
            return "";
        }
    }

    private static String format(float score) {
        return String.format(Locale.US, "%.1f", score);
    }
}
