/*
 * Holds a reply's code, data and status, and renders them as the JSON object handed to
 * HydraBridge.callback. The page deletes the callback on any status other than 1, so running
 * replies are the only way to send several answers to one call.
 */
package com.iflytek.hydra.framework.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply to the page: a code (10000 for success), data (usually a JSON string) and a status,
 * 0 for a final reply and 1 while the action keeps running and more replies follow
 */
public class JsResult {

	public static final int CODE_SUCCESS = 10000;
	public static final int STATUS_FINISHED = 0;
	public static final int STATUS_RUNNING = 1;

	private int code;
	private String data;
	private int status;

	public JsResult(int code, String data) {
		this(code, data, STATUS_FINISHED);
	}

	public JsResult(int code, String data, int status) {
		this.code = code;
		this.data = data;
		this.status = status;
	}

	public static JsResult success() {
		// Success with empty data and a final status.
		return new JsResult(CODE_SUCCESS, "");
	}

	public static JsResult running() {
		return running("");
	}

	public static JsResult running(String data) {
		// Status 1 keeps the page's callback registered for further replies.
		return new JsResult(CODE_SUCCESS, data, STATUS_RUNNING);
	}

	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			// org.json drops the key when the value is null, so null data leaves "data" out of the
			// reply.
			json.put("data", data);
			json.put("status", status);
		} catch (JSONException e) {
			// keys are never null
		}
		return json.toString();
	}
}
