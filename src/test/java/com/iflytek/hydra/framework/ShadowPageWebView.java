package com.iflytek.hydra.framework;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every script evaluated in a WebView, so a test reads all the replies a page got
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

	final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		super.evaluateJavascript(script, callback);
	}
}
