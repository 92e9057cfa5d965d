package com.iflytek.hydra.framework;

import android.Manifest;
import android.content.Intent;

import com.iflytek.hydra.framework.bridge.JsMessage;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin that echoes its parameters and records the callbacks it gets
 */
public class EchoPlugin extends HydraPlugin {
	static EchoPlugin last;
	final List<String> calls = new ArrayList<>();

	public EchoPlugin(HydraEngine engine) {
		super(engine);
		last = this;
	}

	public void echo(JsMessage msg) throws JSONException {
		sendResult(msg, 10000, msg.parameters.getString("text"));
	}

	public void pick(JsMessage msg) {
		startActivityForResult(new Intent("test.PICK"), 7);
		requestPermissions(8, new String[]{Manifest.permission.CAMERA});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		calls.add("result " + requestCode + " " + resultCode + " " + data.getStringExtra("v"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		calls.add("permission " + requestCode + " " + permissions[0] + " " + grantResults[0]);
	}

	@Override
	public void onPageChanged(String url) {
		calls.add("page " + url);
	}

	@Override
	public void onContainerPaused() {
		calls.add("paused");
	}

	@Override
	public void onNetDisconnected() {
		calls.add("net off");
	}

	@Override
	public boolean onBackClicked() {
		calls.add("back");
		return true;
	}
}
