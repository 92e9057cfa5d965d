/*
 * Forwards Activity or Fragment lifecycle events, memory and configuration signals, and network
 * changes to the plugins that the engine's plugin manager currently reports as running. Lifecycle
 * events are filtered first: only events for the exact object the engine holds as its container
 * reach the plugins. Memory, configuration and network events are forwarded without any check.
 * When the container is destroyed, the plugins are told first and then the engine's onDestroy
 * runs, which unregisters this object from every place the engine registered it.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * Delegate the lifecycle of Activity/Fragment
 */
public class HydraContainerLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks
		implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2,
		NetStateChangeReceiver.NetStateChangeObserver {

	/**
	 * Supplies both the container used for filtering and the plugin manager; it is read again on
	 * every callback, so the current set of running plugins is used each time.
	 */
	private HydraEngine mEngine;

	public HydraContainerLifecycleCallbacks(HydraEngine engine) {
		mEngine = engine;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Activity callbacks are registered on the whole Application, so every activity in the app
		// arrives here; this identity check drops all but the engine's container.
		if (!checkContainer(activity)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerCreated();
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (!checkContainer(activity)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerStarted();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!checkContainer(activity)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerResumed();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (!checkContainer(activity)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerPaused();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!checkContainer(activity)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerStopped();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (!checkContainer(activity)) return;

		// Plugins hear onContainerDestroyed before mEngine.onDestroy() runs, because that call
		// clears the plugins and unregisters these callbacks.
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerDestroyed();
		}

		// Notify engine
		mEngine.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		// Component callbacks are not tied to the container, so there is no container check; each
		// running plugin gets the trim level unchanged.
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onTrimMemory(level);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onLowMemory() {
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onLowMemory();
		}
	}

	@Override
	public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
		super.onFragmentActivityCreated(fm, f, savedInstanceState);

		// The fragment callbacks are registered on the container's FragmentManager, so other
		// fragments of that manager also arrive here and are filtered out by identity. For
		// fragments, onFragmentActivityCreated stands in for "container created".
		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerCreated();
		}
	}

	@Override
	public void onFragmentStarted(FragmentManager fm, Fragment f) {
		super.onFragmentStarted(fm, f);

		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerStarted();
		}
	}

	@Override
	public void onFragmentResumed(FragmentManager fm, Fragment f) {
		super.onFragmentResumed(fm, f);

		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerResumed();
		}
	}

	@Override
	public void onFragmentPaused(FragmentManager fm, Fragment f) {
		super.onFragmentPaused(fm, f);

		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerPaused();
		}
	}

	@Override
	public void onFragmentStopped(FragmentManager fm, Fragment f) {
		super.onFragmentStopped(fm, f);

		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerStopped();
		}
	}

	@Override
	public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
		super.onFragmentDestroyed(fm, f);

		if (!checkContainer(f)) return;

		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onContainerDestroyed();
		}

		// Notify engine
		mEngine.onDestroy();
	}

	/**
	 * Both overloads compare references with ==, so an equal but different object does not count
	 * as the container.
	 */
	private boolean checkContainer(Fragment fgContainer) {
		return mEngine.getWebViewContainer() == fgContainer;
	}

	private boolean checkContainer(Activity activity) {
		return mEngine.getWebViewContainer() == activity;
	}

	/**
	 * Returns the manager's own collection when one is available, otherwise a new empty set. The
	 * forwarding loops then run zero times instead of failing when the engine or manager is null.
	 */
	private Collection<HydraPlugin> getRunningPlugins() {
		if (mEngine != null
				&& mEngine.getPluginManager() != null
				&& mEngine.getPluginManager().getRunningPlugins() != null
				&& mEngine.getPluginManager().getRunningPlugins() != null) {
			return mEngine.getPluginManager().getRunningPlugins();
		}

		return new HashSet<>();
	}

	@Override
	public void onNetDisconnected() {
		// Called as a NetStateChangeReceiver observer; the connection type string is passed to
		// each plugin unchanged.
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onNetDisconnected();
		}
	}

	@Override
	public void onNetConnected(String type) {
		Collection<HydraPlugin> plugins = getRunningPlugins();
		for (HydraPlugin p : plugins) {
			p.onNetConnected(type);
		}
	}
}
