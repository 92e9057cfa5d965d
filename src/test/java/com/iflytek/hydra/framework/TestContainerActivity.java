package com.iflytek.hydra.framework;

import android.app.Activity;
import android.os.Bundle;

/**
 * A minimal container, joined to the engine as an app's activity is, that registers
 * {@link EchoPlugin}
 */
public class TestContainerActivity extends Activity implements HydraContainer {

	Hydra hydra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hydra = new Hydra(this, "http://localhost/index.html", new HydraConfig.Builder()
				.enableX5(true).enableSonic(true).addDeepLinkScheme("nllp").build());
		hydra.registerPlugin("EchoPlugin", EchoPlugin.class.getCanonicalName());
		setContentView(hydra.getView());
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
