package com.iflytek.croods.video.vlc;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.util.VLCUtil;

public class VLCInstance {

    private static LibVLC sLibVLC;
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Creates the instance lazily on first call and reuses it after that. init must run first,
     * because newLibVLC reads sContext. If the CPU check fails, this throws and sLibVLC stays
     * null, so a later call tries again.
     */
    public static synchronized LibVLC get() throws IllegalStateException {
        if (sLibVLC == null)
            sLibVLC = newLibVLC();
        return sLibVLC;
    }


    private static LibVLC newLibVLC() {
        if (!VLCUtil.hasCompatibleCPU(sContext))
            throw new IllegalStateException("LibVLC initialisation failed: " + VLCUtil.getErrorMsg());
        /* Initialize the instance */
        return new LibVLC(sContext, VLCOptions.getLibOptions(sContext));
    }

    /**
     * Reset the LibVLC instance
     */
    public static synchronized void restart() throws IllegalStateException {
        // Only rebuilds an instance that already exists; when there is none, it does nothing. The
        // old instance is released before the new one is built.
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = newLibVLC();
        }
    }

    /**
     * Release the LibVLC instance
     */
    public static void release() {
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
    }

    /**
     * After close, init has to be called again before get.
     */
    public static void close() {
        release();
        sContext = null;
    }

    /**
     * Tests that the library instance exists and the CPU is compatible.
     * @return true if both checks pass
     */
    public static synchronized boolean testCompatibleCPU() {
        /* Ensure we're not trying to access a null instance. */
        return sLibVLC != null && VLCUtil.hasCompatibleCPU(sContext);
    }

}
