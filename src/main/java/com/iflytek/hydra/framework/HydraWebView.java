/*
 * Lists what an engine needs from its WebView, so the system WebView and the X5 WebView can be
 * swapped.
 */
package com.iflytek.hydra.framework;

/**
 * The WebView an engine drives; implementations are ViewGroups
 */
public interface HydraWebView {

	/**
	 * Installs the engine's own client; a client set later by the container is chained behind it
	 */
	void setEngineAndClient(HydraEngine engine);

	void addJavascriptInterface(Object object, String name);

	boolean post(Runnable action);

	void loadUrl(String url);

	void evaluateJavascript(String js);

	void clearHistory();

	void destroy();
}
