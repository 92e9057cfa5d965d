/*
 * Runs as a short-lived Activity so that plugins, which are not Activities, can use
 * startActivityForResult and requestPermissions. The plugin starts it with either a permissions
 * array or a target intent, plus a request code. The answer is wrapped in an intent with the
 * action "hydra.action.activity.result" or "hydra.action.permission.result", sent as a local
 * broadcast carrying the request code, and the activity then finishes.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A transparent activity that starts an activity or asks for permissions on a plugin's behalf,
 * and hands the result to the engine's receiver as a local broadcast
 */
public class HydraProxyActivity extends Activity {

	static final String EXTRA_INTENT = "extra_intent";
	static final String EXTRA_REQUEST_CODE = "extra_request_code";
	static final String EXTRA_PERMISSIONS = "extra_permissions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saved state means the activity was re-created after its request was already made, so
		// asking again would show the screen or dialog twice.
		if (savedInstanceState != null) {
			return;
		}

		// A missing request code becomes -1, and that value is echoed back in the result
		// broadcast.
		int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1);
		String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		// The permissions extra takes priority, so an intent that carries both extras only asks
		// for permissions.
		if (permissions != null) {
			requestPermissions(permissions, requestCode);
		} else {
			startActivityForResult(getIntent().getParcelableExtra(EXTRA_INTENT), requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sendResult(new Intent("hydra.action.activity.result")
				.putExtra(EXTRA_INTENT, data)
				.putExtra("extra_result_code", resultCode), requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		sendResult(new Intent("hydra.action.permission.result")
				.putExtra(EXTRA_PERMISSIONS, permissions)
				.putExtra("extra_grant_results", grantResults), requestCode);
	}

	private void sendResult(Intent result, int requestCode) {
		// LocalBroadcastManager delivers only inside this app; finishing right after the send
		// returns the user to the page.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.putExtra(EXTRA_REQUEST_CODE, requestCode));
		finish();
	}
}
