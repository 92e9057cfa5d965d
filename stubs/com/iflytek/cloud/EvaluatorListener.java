package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the cloud speech SDK's EvaluatorListener; called on the main thread.
 */
public interface EvaluatorListener {

    void onResult(EvaluatorResult result, boolean isLast);

    void onError(SpeechError error);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    /**
     * @param volume 0 to 30
     * @param data   the 16 kHz 16-bit mono PCM just heard
     */
    void onVolumeChanged(int volume, byte[] data);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
