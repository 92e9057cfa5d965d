/*
 * Turns page messages into plugin calls and sends replies and events back as JavaScript.
 * handleJsMessage parses the JSON, records any SDK version on the engine, and queues
 * PluginManager.exec on the main looper. Replies from execJs and events from sendEvent are built
 * as script strings and run through the engine's evaluateJs. The page side in INJECT_JS numbers
 * callbacks 'cb1', 'cb2' and so on, sends calls through croodsBridge.exec as JSON strings, and
 * keeps a callback while a reply's status is 1, deleting it on any other status.
 */
package com.iflytek.hydra.framework;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries messages from the page to plugins, and replies and events back to the page.
 * <p>
 * A message is a JSON object {"pluginName", "action", "parameters", "callbackId", "version"}.
 * A reply is evaluated in the page as HydraBridge.callback(callbackId, {"code", "data", "status"}),
 * an event as HydraBridge.onEvent(name, data).
 */
public class JsBridge {

	/**
	 * Page side of the bridge, injected when the page finishes if JS injection is enabled
	 */
	static final String INJECT_JS = "(function(){if(window.HydraBridge)return;var seq=0,cbs={};"
			+ "window.HydraBridge={exec:function(plugin,action,params,callback){var id='cb'+(++seq);"
			+ "if(callback)cbs[id]=callback;croodsBridge.exec(JSON.stringify({pluginName:plugin,"
			+ "action:action,parameters:params||{},callbackId:id}));return id;},"
			+ "callback:function(id,result){var cb=cbs[id];if(!cb)return;if(result.status!==1)"
			+ "delete cbs[id];cb(result);},onEvent:function(name,data){document.dispatchEvent("
			+ "new CustomEvent(name,{detail:data}));}};})();";

	private HydraEngine mEngine;
	/**
	 * Bound to the main looper, so plugin actions run on the UI thread whatever thread delivered
	 * the message.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	JsBridge(HydraEngine engine) {
		mEngine = engine;
	}

	/**
	 * Parses a page message and runs its action on the UI thread; false when it can't be parsed
	 */
	boolean handleJsMessage(String message) {
		final JsMessage msg;
		try {
			msg = JsMessage.parse(message);
		} catch (JSONException e) {
			HydraLog.e("Invalid js message: " + message);
			return false;
		}

		// The version is recorded on the calling thread, before the action runs; a message without
		// one leaves the stored version as it was.
		if (msg.version != null) {
			mEngine.setJsVersion(msg.version);
		}
		// Parsing succeeded, so true is returned at once; errors inside the action come back to
		// the page as replies.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mEngine.getPluginManager().exec(msg);
			}
		});
		return true;
	}

	void execJs(HydraPlugin plugin, JsMessage jsMsg, JsResult jsResult) {
		// Without a callback id the page has nothing to match, so the reply is logged and dropped;
		// messages from JsMessage.createEmptyMessage end here.
		if (jsMsg == null || jsMsg.callbackId == null) {
			HydraLog.w("No callback for result " + jsResult.toJson() + " of " + plugin);
			return;
		}
		// JSONObject.quote escapes the id into a JavaScript string literal, and the result JSON is
		// a valid object literal; the window.HydraBridge guard makes the call do nothing on a page
		// without the bridge.
		mEngine.evaluateJs("window.HydraBridge&&HydraBridge.callback(" + JSONObject.quote(jsMsg.callbackId)
				+ "," + jsResult.toJson() + ")");
	}

	public void sendEvent(HydraEvent event) {
		// Both name and data are quoted as strings, so structured data reaches the page as JSON
		// text in the event's detail.
		mEngine.evaluateJs("window.HydraBridge&&HydraBridge.onEvent(" + JSONObject.quote(event.getName())
				+ "," + JSONObject.quote(event.getData()) + ")");
	}
}
