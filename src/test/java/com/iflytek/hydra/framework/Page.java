package com.iflytek.hydra.framework;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's side of the bridge in tests: sends messages through croodsBridge, as a page does,
 * and reads the replies the engine evaluates in the WebView
 */
public class Page {

	public final WebView webView;
	private int mSeq;

	public Page(Activity container) {
		webView = find(container.getWindow().getDecorView());
	}

	private static WebView find(View view) {
		if (view instanceof HydraWebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls plugin.action with the JSON parameters and runs the main looper; returns the callback id
	 */
	public String exec(String plugin, String action, String parameters) {
		String callbackId = "cb" + (++mSeq);
		CroodsBridge bridge = (CroodsBridge) shadowOf(webView).getJavascriptInterface("croodsBridge");
		assertTrue(bridge.exec("{\"pluginName\":\"" + plugin + "\",\"action\":\"" + action
				+ "\",\"parameters\":" + parameters + ",\"callbackId\":\"" + callbackId + "\"}"));
		idle();
		return callbackId;
	}

	/**
	 * The replies to a call so far, each {"code", "data", "status"}
	 */
	public List<JSONObject> replies(String callbackId) throws JSONException {
		String prefix = "window.HydraBridge&&HydraBridge.callback(" + JSONObject.quote(callbackId) + ",";
		List<JSONObject> replies = new ArrayList<>();
		for (String script : ((ShadowPageWebView) Shadow.extract(webView)).scripts) {
			if (script.startsWith(prefix)) {
				replies.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
			}
		}
		return replies;
	}

	/**
	 * Waits up to 3 s, running the main looper, until a call has count replies; returns them
	 */
	public List<JSONObject> await(String callbackId, int count) throws Exception {
		for (int i = 0; i < 300 && replies(callbackId).size() < count; i++) {
			Thread.sleep(10);
			idle();
		}
		return replies(callbackId);
	}

	/**
	 * The last reply to a call; fails when there is none
	 */
	public JSONObject reply(String callbackId) throws JSONException {
		List<JSONObject> replies = replies(callbackId);
		assertTrue("no reply to " + callbackId, !replies.isEmpty());
		return replies.get(replies.size() - 1);
	}
}
