package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's RecognizerResult: one dictation result as JSON.
 */
public class RecognizerResult {

    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
