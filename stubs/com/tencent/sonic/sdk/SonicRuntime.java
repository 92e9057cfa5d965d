package com.tencent.sonic.sdk;

import android.content.Context;

/**
 * Stand-in for VasSonic's SonicRuntime: holds the application context the engine runs in.
 */
public abstract class SonicRuntime {
    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }
}
