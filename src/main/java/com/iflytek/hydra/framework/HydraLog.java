/*
 * Sends framework messages to logcat under the "Hydra" tag unless a tag is given.
 */
package com.iflytek.hydra.framework;

import android.util.Log;

/**
 * The framework's logcat logger
 */
public class HydraLog {

	private static final String TAG = "Hydra";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into "null", so Log never receives null text.
		Log.d(tag, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		Log.e(TAG, String.valueOf(tr), tr);
	}
}
