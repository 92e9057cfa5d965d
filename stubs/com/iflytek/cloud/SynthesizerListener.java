package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the cloud speech SDK's SynthesizerListener; called on the main thread.
 */
public interface SynthesizerListener {

    void onSpeakBegin();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    /**
     * 21001: synthesized PCM in the bundle's "buffer" (when "tts_data_notify" is 1)
     */
    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
