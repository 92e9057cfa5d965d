/*
 * Keeps one shared receiver and a static list of observers for connectivity changes.
 * registerReceiver and unRegisterReceiver attach that receiver to a Context. On each change the
 * active network is read once, and every observer is told it is connected, with the network's type
 * name, or that it is disconnected.
 */
package com.iflytek.hydra.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers when the network connects or disconnects
 */
public class NetStateChangeReceiver extends BroadcastReceiver {

	public interface NetStateChangeObserver {
		void onNetDisconnected();

		void onNetConnected(String type);
	}

	private static final NetStateChangeReceiver INSTANCE = new NetStateChangeReceiver();
	/**
	 * Copy-on-write, so observers can be added or cleared while onReceive is looping over them.
	 */
	private static final List<NetStateChangeObserver> sObservers = new CopyOnWriteArrayList<>();

	public static void registerReceiver(Context context) {
		// Every caller registers the same INSTANCE, so one registration per Context is enough.
		context.registerReceiver(INSTANCE, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void unRegisterReceiver(Context context) {
		// Android throws IllegalArgumentException if INSTANCE is not registered with this Context.
		context.unregisterReceiver(INSTANCE);
	}

	public static void registerObserver(NetStateChangeObserver observer) {
		// Duplicates are skipped, so an observer is called at most once per change; observers can
		// only be removed all together.
		if (!sObservers.contains(observer)) {
			sObservers.add(observer);
		}
	}

	public static void unRegisterObservers() {
		sObservers.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		for (NetStateChangeObserver observer : sObservers) {
			// A null active network counts as disconnected, as does one that exists but is not
			// connected.
			if (info != null && info.isConnected()) {
				observer.onNetConnected(info.getTypeName());
			} else {
				observer.onNetDisconnected();
			}
		}
	}
}
