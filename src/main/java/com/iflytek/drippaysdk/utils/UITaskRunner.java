/*
 * The Handler is bound to the main looper when the class loads, so posted runnables run on the UI
 * thread.
 */
package com.iflytek.drippaysdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程任务
 */
public class UITaskRunner {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return HANDLER;
    }
}
