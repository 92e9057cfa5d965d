/*
 * Reads and writes ints in the app's default SharedPreferences.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default preferences file
 */
public class PreferencesUtils {

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        // apply writes to disk in the background, yet a getInt right after it already sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
