/*
 * Named comparisons of Build.VERSION.SDK_INT against platform version codes, so callers can branch
 * on API level in one call.
 */
package com.iflytek.mobilex.utils;

import android.os.Build;

/**
 * Checks of the running Android version
 */
public class AndroidVersion {

    public static boolean isBeforeGingerbread() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * True below API 23, where permissions are not asked for at runtime.
     */
    public static boolean isBeforeMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isJellyBeanOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
