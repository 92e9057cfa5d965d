/*
 * Plugins extend this class and take the hosting Activity from the engine's container as their
 * Context. Every reply from sendResult or sendError goes through HydraEngine.execJs, keyed by the
 * JsMessage that started the action, so that same message must be passed back for the page to
 * match the reply. A plugin is not an Activity, so startActivityForResult and requestPermissions
 * go through HydraProxyActivity, and the answer arrives later through the matching hook. Every
 * hook does nothing until a subclass overrides it.
 */
package com.iflytek.hydra.framework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

/**
 * Base of every plugin. Each public method action(JsMessage) is an action pages can call; it
 * replies with sendResult or sendError, from any thread. Running plugins (those called on the
 * current page) get the container's lifecycle, results and back key.
 */
public class HydraPlugin {

	// The container's Activity
	protected Context mContext;
	protected HydraEngine mEngine;

	public HydraPlugin(HydraEngine engine) {
		mEngine = engine;
		// The engine's container must already be set, because the context is read once here and
		// kept for the plugin's life.
		mContext = engine.getWebViewContainer().getActivity();
	}

	public Context getContext() {
		return mContext;
	}

	public void sendResult(JsMessage msg, JsResult result) {
		mEngine.execJs(this, msg, result);
	}

	public void sendResult(JsMessage msg, int code, String data) {
		sendResult(msg, new JsResult(code, data));
	}

	public void sendError(JsMessage msg, int code) {
		// An empty args array makes ErrorMessage.getText skip formatting, so the registered text
		// is used exactly as written.
		sendError(msg, code, new Object[0]);
	}

	/**
	 * Replies with the code's registered message, formatted with args
	 */
	public void sendError(JsMessage msg, int code, Object... args) {
		// For example, sendError(msg, 99999, "action not found: A.b") formats the 99999 text with
		// that string as its argument and replies with code 99999.
		sendResult(msg, new JsResult(code, ErrorMessage.getText(mContext, code, args)));
	}

	/**
	 * The result comes back to running plugins through {@link #onActivityResult}
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		// mContext is an Activity, so the proxy starts without a new-task flag; the real intent
		// and the request code travel as extras.
		mContext.startActivity(new Intent(mContext, HydraProxyActivity.class)
				.putExtra(HydraProxyActivity.EXTRA_INTENT, intent)
				.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode));
	}

	/**
	 * The result comes back to running plugins through {@link #onRequestPermissionsResult}
	 */
	public void requestPermissions(int requestCode, String[] permissions) {
		mContext.startActivity(new Intent(mContext, HydraProxyActivity.class)
				.putExtra(HydraProxyActivity.EXTRA_PERMISSIONS, permissions)
				.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onPageChanged(String url) {
	}

	public void onContainerCreated() {
	}

	public void onContainerStarted() {
	}

	public void onContainerResumed() {
	}

	public void onContainerPaused() {
	}

	public void onContainerStopped() {
	}

	public void onContainerDestroyed() {
	}

	public void onContainerConfigurationChanged(Configuration newConfig) {
	}

	public void onTrimMemory(int level) {
	}

	public void onLowMemory() {
	}

	public void onNetConnected(String type) {
	}

	public void onNetDisconnected() {
	}

	/**
	 * @return true when the plugin consumed the back key
	 */
	public boolean onBackClicked() {
		// False passes the back key on to the WebView's own handling.
		return false;
	}
}
