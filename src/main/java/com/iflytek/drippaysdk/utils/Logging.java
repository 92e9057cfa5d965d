/*
 * Wraps android.util.Log so that every call adds a fixed prefix to the tag. Nothing is written
 * unless debug mode has been switched on through setDebugMode, and it is off by default.
 */
package com.iflytek.drippaysdk.utils;

import android.util.Log;

public class Logging {
    private static final String PRE_TAG = "DripPay_";
    /**
     * Static, so one switch controls all logging that goes through this class in the process.
     */
    private static boolean debugMode = false;
    public Logging() {
    }

    public static void setDebugMode(boolean debugMode) {
        Logging.debugMode = debugMode;
    }

    public static int v(String tag, String msg) {
        // Returns Log's result when debug mode is on and 0 when it is off. A tag such as "Pay" is
        // written as "DripPay_Pay".
        return debugMode ? Log.v(PRE_TAG+tag, msg) : 0;
    }

    public static boolean isDebugable() {
        return debugMode;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return debugMode? Log.v(PRE_TAG+tag, msg, tr) : 0;
    }

    /**
     * Like every overload here, the debug flag is checked on each call, so switching modes takes
     * effect at once.
     */
    public static int d(String tag, String msg) {
        return debugMode? Log.d(PRE_TAG+tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return debugMode? Log.d(PRE_TAG+tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return debugMode? Log.i(PRE_TAG+tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return debugMode? Log.i(PRE_TAG+tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return debugMode? Log.w(PRE_TAG+tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return debugMode? Log.w(PRE_TAG+tag, msg, tr) : 0;
    }

    public static int w(String tag, Throwable tr) {
        return debugMode? Log.w(PRE_TAG+tag, tr) : 0;
    }

    public static int e(String tag, String msg) {
        return debugMode? Log.e(PRE_TAG+tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return debugMode? Log.e(PRE_TAG+tag, msg, tr) : 0;
    }
}
