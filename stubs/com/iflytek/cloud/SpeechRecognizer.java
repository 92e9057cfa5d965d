/*
 * Records from the microphone on a PcmRecorder thread and collects every chunk. It stops by
 * vad_bos and vad_eos counted in 40 ms chunks: with the defaults and only silence it stops at 5000
 * ms, and with speech last heard at 2000 ms it stops at 3800 ms. On release it saves the audio,
 * then on the main thread either reports no speech or passes the file to Android's platform
 * recognizer. The SDK recognises through its own speech service instead. The current PcmRecorder
 * identifies the session, so end and deliver drop callbacks from a cancelled or replaced session.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import com.iflytek.cloud.record.PcmRecorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the cloud speech SDK's dictation (com.iflytek.cloud.SpeechRecognizer). It records
 * from the microphone until "vad_eos" ms of silence after speech or stopListening (nothing heard
 * for "vad_bos" ms is an error), keeps the audio at "asr_audio_path", and hands it to the
 * platform's speech recognizer for the text. Results are the SDK's JSON; with "dwa" "wpgs" the
 * platform's partial results come too, each replacing the ones before.
 */
public class SpeechRecognizer extends SpeechEngine {

    private static final int ERROR_NO_SPEECH = 10118;
    private static final int ERROR_RECOGNITION = 20000;
    private static final int CHUNK_MS = 40;

    private static SpeechRecognizer sRecognizer;
    private Context mContext;
    private volatile PcmRecorder mRecorder;
    private volatile boolean mListening;

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (sRecognizer == null) {
            sRecognizer = new SpeechRecognizer();
        }
        sRecognizer.mContext = context.getApplicationContext();
        if (listener != null) {
            listener.onInit(0);
        }
        return sRecognizer;
    }

    public synchronized int startListening(final RecognizerListener listener) {
        cancel();
        final int vadBos = getInt("vad_bos", 5000);
        final int vadEos = getInt("vad_eos", 1800);
        final File audioFile = new File(getParameter("asr_audio_path") != null ? getParameter("asr_audio_path")
                : new File(mContext.getCacheDir(), "iat.pcm").getPath());
        final boolean partial = "wpgs".equals(getParameter("dwa"));
        final String language = getParameter("language");
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        final PcmRecorder recorder = new PcmRecorder(SAMPLE_RATE, CHUNK_MS);
        mRecorder = recorder;
        mListening = true;
        try {
            recorder.startRecording(new PcmRecorder.PcmRecordListener() {
                private int mTime;
                private int mLastSpeech = -1;

                @Override
                public void onRecordStarted(boolean success) {
                    post(listener::onBeginOfSpeech);
                }

                @Override
                public void onRecordBuffer(final byte[] data, int offset, int length) {
                    audio.write(data, offset, length);
                    mTime += CHUNK_MS;
                    final int level = level(data, offset, length);
                    if (level >= SPEECH_LEVEL) {
                        mLastSpeech = mTime;
                    }
                    post(() -> listener.onVolumeChanged(level, data));
                    if (mLastSpeech < 0 ? mTime >= vadBos : mTime - mLastSpeech >= vadEos) {
                        recorder.stopRecord(true);
                    }
                }

                @Override
                public void onError(SpeechError error) {
                    end(recorder, listener, error);
                }

                @Override
                public void onRecordReleased() {
                    if (mRecorder != recorder) {
                        return;
                    }
                    save(audioFile.getPath(), audio.toByteArray());
                    post(() -> {
                        listener.onEndOfSpeech();
                        if (mLastSpeech < 0) {
                            end(recorder, listener, new SpeechError(ERROR_NO_SPEECH, "您好像没有说话哦"));
                        } else {
                            recognize(recorder, audioFile, language, partial, listener);
                        }
                    });
                }
            });
        } catch (SpeechError e) {
            end(recorder, listener, e);
            return e.getErrorCode();
        }
        return 0;
    }

    public boolean isListening() {
        return mListening;
    }

    /**
     * Stops recording; the text of what was heard follows
     */
    public synchronized void stopListening() {
        if (mRecorder != null) {
            mRecorder.stopRecord(true);
        }
    }

    /**
     * Ends the session with no result
     */
    public synchronized void cancel() {
        stopListening();
        mRecorder = null;
        mListening = false;
    }

    public boolean destroy() {
        cancel();
        synchronized (SpeechRecognizer.class) {
            if (sRecognizer == this) {
                sRecognizer = null;
            }
        }
        return true;
    }

    private void end(PcmRecorder recorder, final RecognizerListener listener, final SpeechError error) {
        synchronized (this) {
            if (mRecorder != recorder) {
                return;
            }
            mRecorder = null;
            mListening = false;
        }
        post(() -> listener.onError(error));
    }

    /**
     * Runs on the main thread, as the platform recognizer must
     */
    private void recognize(final PcmRecorder recorder, File audioFile, String language, final boolean partial,
                           final RecognizerListener listener) {
        final android.speech.SpeechRecognizer platform = android.speech.SpeechRecognizer.createSpeechRecognizer(mContext);
        platform.setRecognitionListener(new RecognitionListener() {
            private int mSn;

            @Override
            public void onResults(Bundle results) {
                platform.destroy();
                deliver(results, true);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                if (partial) {
                    deliver(partialResults, false);
                }
            }

            @Override
            public void onError(int error) {
                platform.destroy();
                if (error == android.speech.SpeechRecognizer.ERROR_NO_MATCH) {
                    deliver(Bundle.EMPTY, true);
                } else {
                    end(recorder, listener, new SpeechError(ERROR_RECOGNITION + error, "语音识别失败"));
                }
            }

            /**
             * A result without text is reported as null
             */
            private void deliver(Bundle results, boolean isLast) {
                synchronized (SpeechRecognizer.this) {
                    if (mRecorder != recorder) {
                        return;
                    }
                    if (isLast) {
                        mRecorder = null;
                        mListening = false;
                    }
                }
                List<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts == null || texts.isEmpty()) {
                    if (isLast) {
                        listener.onResult(null, true);
                    }
                    return;
                }
                mSn++;
                try {
                    JSONObject result = new JSONObject().put("sn", mSn).put("ls", isLast)
                            .put("ws", new JSONArray().put(new JSONObject().put("cw",
                                    new JSONArray().put(new JSONObject().put("w", texts.get(0))))));
                    if (partial) {
                        result.put("pgs", mSn == 1 ? "apd" : "rpl").put("rg", new JSONArray().put(1).put(mSn - 1));
                    }
                    listener.onResult(new RecognizerResult(result.toString()), isLast);
                } catch (JSONException e) {
                    // keys are never null
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language == null ? "zh-CN" : language.replace('_', '-'))
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SAMPLE_RATE)
                .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        try {
            intent.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE,
                    ParcelFileDescriptor.open(audioFile, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (FileNotFoundException e) {
            end(recorder, listener, new SpeechError(ERROR_RECOGNITION, "录音保存失败"));
            return;
        }
        platform.startListening(intent);
    }
}
