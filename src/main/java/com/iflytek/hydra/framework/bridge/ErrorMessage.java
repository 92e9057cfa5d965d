/*
 * Maps error codes to string resources and renders the text replies carry. A static table is
 * filled with the framework's codes when the class loads; add lets plugins register more or
 * replace existing ones. get falls back to a general unknown-error text, and getText formats the
 * text only when arguments are given.
 */
package com.iflytek.hydra.framework.bridge;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.SparseIntArray;

import com.iflytek.hydra.framework.R;

/**
 * Error codes and their messages. Plugins add their own codes; unknown codes get a general text.
 */
public class ErrorMessage {

	/**
	 * Shared across threads, so every read and write locks on the array itself.
	 */
	private static final SparseIntArray MESSAGES = new SparseIntArray();

	static {
		add(10007, R.string.hydra_error_10007);
		add(20001, R.string.hydra_error_20001);
		add(20003, R.string.hydra_error_20003);
		add(20004, R.string.hydra_error_20004);
		add(20005, R.string.hydra_error_20005);
		add(30005, R.string.hydra_error_30005);
		add(40001, R.string.hydra_error_40001);
		add(60001, R.string.hydra_error_60001);
		add(60003, R.string.hydra_error_60003);
		add(60004, R.string.hydra_error_60004);
		add(70002, R.string.hydra_error_70002);
		add(70021, R.string.hydra_error_70021);
		add(70040, R.string.hydra_error_70040);
		add(70041, R.string.hydra_error_70041);
		add(99999, R.string.hydra_error_99999);
	}

	public static void add(int code, @StringRes int message) {
		synchronized (MESSAGES) {
			// Adding a code that is already present replaces its message.
			MESSAGES.put(code, message);
		}
	}

	/**
	 * @return the string resource of the code's message
	 */
	@StringRes
	public static int get(int code) {
		synchronized (MESSAGES) {
			// For example, a code never added, such as 12345, gets R.string.hydra_error_unknown.
			return MESSAGES.get(code, R.string.hydra_error_unknown);
		}
	}

	/**
	 * The code's message formatted with args; without args the text stays as it is
	 */
	public static String getText(Context context, int code, Object... args) {
		// Calling getString without args keeps any % in the text from being treated as a format
		// directive.
		return args == null || args.length == 0 ? context.getString(get(code)) : context.getString(get(code), args);
	}
}
