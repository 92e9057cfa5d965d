/*
 * Maps registered names to plugin classes, builds each plugin by reflection on first use, and
 * dispatches page messages to a public method named after the action. Once created, instances live
 * until clearPlugins. Each dispatched plugin is recorded with its latest message as running, until
 * removeRunningPlugins or clearPlugins empties that set. An unknown plugin or action and any
 * failure inside the action are answered with code 99999.
 */
package com.iflytek.hydra.framework;

import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.deeplink.PluginDeepLink;
import com.iflytek.hydra.framework.plugin.additional.image.ImagePlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves plugins by registered name, keeps one instance of each per engine, and the set of
 * plugins that are running for the current page
 */
public class PluginManager {

	private HydraEngine mEngine;

	// Registered name -> plugin class name. The framework's built-ins go by their simple names.
	private final Map<String, String> mPluginClasses = new HashMap<>();
	/**
	 * Registered name -> live instance, one per name for this engine.
	 */
	private final Map<String, HydraPlugin> mPlugins = new HashMap<>();
	/**
	 * Insertion order is kept; dispatching again to a running plugin replaces its message without
	 * moving it.
	 */
	private final Map<HydraPlugin, JsMessage> mRunningPlugins = new LinkedHashMap<>();

	PluginManager(HydraEngine engine) {
		mEngine = engine;
		// The built-ins are registered under their simple names, so pages call them as
		// "PluginDeepLink" and "ImagePlugin".
		registerPlugin(PluginDeepLink.class.getSimpleName(), PluginDeepLink.class.getCanonicalName());
		registerPlugin(ImagePlugin.class.getSimpleName(), ImagePlugin.class.getCanonicalName());
	}

	void registerPlugin(String name, String className) {
		mPluginClasses.put(name, className);
	}

	/**
	 * Returns the engine's instance of the named plugin, created on first use with its
	 * (HydraEngine) constructor; null when the name or class is unknown
	 */
	HydraPlugin getPlugin(String name) {
		HydraPlugin plugin = mPlugins.get(name);
		String className = mPluginClasses.get(name);
		// A cached instance wins even if the name was registered again with another class; a name
		// with no class and no instance yields null.
		if (plugin != null || className == null) {
			return plugin;
		}

		try {
			plugin = (HydraPlugin) Class.forName(className)
					.getConstructor(HydraEngine.class).newInstance(mEngine);
			// Only a successful creation is cached, so after a failure the next call tries to
			// create the plugin again.
			mPlugins.put(name, plugin);
		} catch (Exception e) {
			// Any failure, such as a missing class, no (HydraEngine) constructor or a throwing
			// constructor, is logged and leaves plugin null.
			HydraLog.e("Error create plugin with class: " + className);
			HydraLog.e(e);
		}
		return plugin;
	}

	/**
	 * Runs the message's action, a public method action(JsMessage) of the named plugin. Unknown
	 * plugins and actions, and exceptions thrown by the action, get an error reply.
	 */
	void exec(JsMessage msg) {
		HydraPlugin plugin = getPlugin(msg.pluginName);
		if (plugin == null) {
			// There is no plugin to call sendError on, so the reply goes straight through the
			// engine with a null plugin, and the text comes from the container's Activity.
			mEngine.execJs(null, msg, new JsResult(99999, ErrorMessage.getText(
					mEngine.getWebViewContainer().getActivity(), 99999, "plugin not found: " + msg.pluginName)));
			return;
		}

		Method method;
		try {
			// getMethod finds only public methods, inherited ones included, that take exactly one
			// JsMessage; a method with any other signature is reported as not found.
			method = plugin.getClass().getMethod(msg.action, JsMessage.class);
		} catch (NoSuchMethodException e) {
			plugin.sendError(msg, 99999, "action not found: " + msg.pluginName + "." + msg.action);
			return;
		}

		// The plugin is marked running before the call, so it already gets lifecycle hooks while
		// the action runs, and it stays marked even if the action throws.
		saveRunningPlugin(plugin, msg);
		try {
			method.invoke(plugin, msg);
		} catch (InvocationTargetException e) {
			HydraLog.e(e.getCause());
			// The reply carries the cause's message, or "null" if the cause has none.
			plugin.sendError(msg, 99999, String.valueOf(e.getCause().getMessage()));
		} catch (IllegalAccessException e) {
			plugin.sendError(msg, 99999, e.getMessage());
		}
	}

	Collection<HydraPlugin> getRunningPlugins() {
		// A copy: hooks may start or stop plugins while the set is iterated
		return new ArrayList<>(mRunningPlugins.keySet());
	}

	void saveRunningPlugin(HydraPlugin plugin, JsMessage msg) {
		// The latest message replaces any earlier one for this plugin.
		mRunningPlugins.put(plugin, msg);
	}

	void removeRunningPlugins() {
		mRunningPlugins.clear();
	}

	void clearPlugins() {
		mRunningPlugins.clear();
		// Dropping the instances means the next getPlugin builds fresh plugins.
		mPlugins.clear();
	}
}
