/*
 * Passes each URL a sonic session asks to load straight to the bound HydraWebView, so bindWebView
 * must be called before any load.
 */
package com.iflytek.hydra.framework.sonic;

import android.os.Bundle;

import com.iflytek.hydra.framework.HydraWebView;
import com.tencent.sonic.sdk.SonicSessionClient;

/**
 * Loads what a sonic session hands on into the engine's WebView
 */
public class SonicSessionClientImpl extends SonicSessionClient {

	private HydraWebView mWebView;

	public void bindWebView(HydraWebView webView) {
		mWebView = webView;
	}

	@Override
	public void loadUrl(String url, Bundle extraData) {
		// extraData is ignored; only the URL reaches the WebView.
		mWebView.loadUrl(url);
	}
}
