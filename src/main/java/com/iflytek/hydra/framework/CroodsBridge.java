/*
 * Forwards each page message unchanged to JsBridge. @JavascriptInterface calls arrive on the
 * WebView's bridge thread, not the main thread.
 */
package com.iflytek.hydra.framework;

import android.webkit.JavascriptInterface;

/**
 * The object pages reach as window.croodsBridge
 */
public class CroodsBridge {

	private JsBridge mJsBridge;

	public CroodsBridge(JsBridge jsBridge) {
		mJsBridge = jsBridge;
	}

	/**
	 * @param message a JSON message, see {@link JsBridge}
	 * @return false when the message can't be parsed
	 */
	@JavascriptInterface
	public boolean exec(String message) {
		return mJsBridge.handleJsMessage(message);
	}
}
