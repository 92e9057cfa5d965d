package com.iflytek.hydra.framework;

import android.app.Activity;
import android.os.Bundle;

/**
 * A minimal container, joined to the engine as an app's activity is. It registers
 * {@link EchoPlugin} and each plugin class named in the extra "plugins" under its simple name.
 */
public class TestContainerActivity extends Activity implements HydraContainer {

	Hydra hydra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hydra = new Hydra(this, "http://localhost/index.html", new HydraConfig.Builder()
				.enableX5(true).enableSonic(true).addDeepLinkScheme("nllp").build());
		hydra.registerPlugin("EchoPlugin", EchoPlugin.class.getCanonicalName());
		String[] plugins = getIntent().getStringArrayExtra("plugins");
		for (int i = 0; plugins != null && i < plugins.length; i++) {
			hydra.registerPlugin(plugins[i].substring(plugins[i].lastIndexOf('.') + 1), plugins[i]);
		}
		setContentView(hydra.getView());
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
