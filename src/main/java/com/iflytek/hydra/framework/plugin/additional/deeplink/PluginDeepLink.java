/*
 * Opens a URL with ACTION_VIEW from the hosting Activity so another app can handle it. It takes
 * the URL string rather than a JsMessage, so PluginManager.exec, which looks up action(JsMessage),
 * does not match it.
 */
package com.iflytek.hydra.framework.plugin.additional.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * Opens deep links (URLs with a configured scheme) in the app that handles them
 */
public class PluginDeepLink extends HydraPlugin {

	public PluginDeepLink(HydraEngine engine) {
		super(engine);
	}

	public void openExternal(String url) {
		try {
			// mContext is the container's Activity, so no new-task flag is needed.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// When no app handles the URL, it is only logged; the caller learns nothing.
			HydraLog.e("No app opens " + url);
		}
	}
}
