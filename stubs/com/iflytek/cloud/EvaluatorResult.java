package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's EvaluatorResult: the evaluation as XML.
 */
public class EvaluatorResult {

    private final String mResult;

    public EvaluatorResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
