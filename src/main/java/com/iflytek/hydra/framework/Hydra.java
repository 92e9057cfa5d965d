/*
 * All work goes through the one HydraEngine built in the constructor, and plugin registration is
 * handed to its plugin manager.
 */
package com.iflytek.hydra.framework;

import android.view.View;

/**
 * Entry of the framework: a container creates one to host its web page and registers the
 * plugins the page may call by name.
 */
public class Hydra {

	private HydraEngine mEngine;

	public Hydra(HydraContainer container, String url, HydraConfig config) {
		mEngine = new HydraEngine(container, url, config);
	}

	/**
	 * Registers a plugin class under the name pages use to call it
	 */
	public void registerPlugin(String name, String className) {
		mEngine.getPluginManager().registerPlugin(name, className);
	}

	public View getView() {
		// The engine's web view is cast to View, so it must be a View subclass or this throws
		// ClassCastException.
		return (View) mEngine.getWebView();
	}
}
