package com.okhttplib.callback;

import com.okhttplib.HttpInfo;

/**
 * Small replacement for the okhttplib progress callback: both methods are called on the main
 * thread.
 */
public abstract class ProgressCallback {

    /**
     * @param percent 0 to 100
     * @param speed   bytes per second
     */
    public void onProgressMain(int percent, long totalBytes, long speed, boolean done) {
    }

    public void onResponseMain(String filePath, HttpInfo info) {
    }
}
