/*
 * Cancellation is a one-way flag, and nothing here resets it.
 */
package com.iflytek.drippaysdk.network;

/**
 * 网络请求基类，结果由ExecutorDelivery交付
 */
public abstract class Request {

    /**
     * Volatile, so a cancel from one thread is seen by the thread that delivers results.
     */
    private volatile boolean canceled;

    /** 取消后不再回调结果 */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    protected abstract void deliverResponse(String response);

    protected abstract void deliverError(String desMsg);
}
