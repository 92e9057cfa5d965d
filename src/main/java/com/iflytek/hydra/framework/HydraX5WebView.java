/*
 * Adapts the X5 WebView from com.tencent.smtt to HydraWebView, mirroring HydraSystemWebView.
 * setEngineAndClient enables JavaScript and DOM storage and installs a wrapper client: the engine
 * sees each URL and page start or finish first, then the container's client gets the same call.
 * Back keys reach the engine before the default handling. mEngine stays null until
 * setEngineAndClient runs, so that call must come before pages load or keys arrive.
 */
package com.iflytek.hydra.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * {@link HydraWebView} over the X5 WebView
 */
public class HydraX5WebView extends WebView implements HydraWebView {

	private HydraEngine mEngine;
	/**
	 * A plain client by default, so the wrapper always has something to forward to.
	 */
	private WebViewClient mClient = new WebViewClient();

	public HydraX5WebView(Context context) {
		super(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void setEngineAndClient(HydraEngine engine) {
		mEngine = engine;
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		// super is used because the overridden setWebViewClient below only records the client,
		// which keeps this wrapper in place.
		super.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// If the engine consumes the URL, the container's client is skipped.
				return mEngine.overrideUrlLoading(url) || mClient.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The engine first, then the container's client; page finish keeps the same order.
				mEngine.onPageStarted(url);
				mClient.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mEngine.onPageFinished();
				mClient.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mClient.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				mClient.onReceivedHttpError(view, request, response);
			}
		});
	}

	@Override
	public void setWebViewClient(WebViewClient client) {
		// Only stored for the wrapper to call; the wrapper stays the WebView's installed client.
		mClient = client;
	}

	@Override
	public void evaluateJavascript(String js) {
		evaluateJavascript(js, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press the engine consumes returns true; anything else falls through to the
		// WebView's default key handling.
		return keyCode == KeyEvent.KEYCODE_BACK && mEngine.onBackClicked() || super.onKeyDown(keyCode, event);
	}
}
