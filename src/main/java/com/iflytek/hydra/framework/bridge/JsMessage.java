/*
 * Holds one page call as plain fields. parse reads the bridge's JSON: pluginName and action are
 * required, while parameters, callbackId and version are optional.
 */
package com.iflytek.hydra.framework.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call from the page: the plugin's registered name, the action (the plugin's method name), its
 * parameters, the page's callback id and the page's JS SDK version
 */
public class JsMessage {

	public String pluginName;
	public String action;
	public JSONObject parameters;
	public String callbackId;
	public String version;

	public static JsMessage createEmptyMessage() {
		JsMessage msg = new JsMessage();
		// Parameters are never null, so actions can read them without a check; the null callbackId
		// means replies to this message are dropped.
		msg.parameters = new JSONObject();
		return msg;
	}

	public static JsMessage parse(String message) throws JSONException {
		JSONObject json = new JSONObject(message);
		JsMessage msg = new JsMessage();
		// getString throws JSONException when pluginName or action is missing, and JsBridge then
		// rejects the whole message.
		msg.pluginName = json.getString("pluginName");
		msg.action = json.getString("action");
		JSONObject parameters = json.optJSONObject("parameters");
		// A missing or non-object value becomes an empty object.
		msg.parameters = parameters != null ? parameters : new JSONObject();
		// Absent keys give null rather than an empty string, which JsBridge relies on to skip
		// replies and to leave the version unchanged.
		msg.callbackId = json.optString("callbackId", null);
		msg.version = json.optString("version", null);
		return msg;
	}
}
