/*
 * Starts one HandlerThread lazily on first use. The method is synchronized so that concurrent
 * first callers share that thread, and posted tasks run in order.
 */
package com.iflytek.drippaysdk.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 后台线程任务
 */
public class BackTaskRunner {

    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("DripPayBackTask");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
