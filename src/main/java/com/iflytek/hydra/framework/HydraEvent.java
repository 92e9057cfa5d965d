/*
 * Holds an event name and its data; JsBridge.sendEvent quotes both into HydraBridge.onEvent, which
 * fires a DOM CustomEvent with that name.
 */
package com.iflytek.hydra.framework;

/**
 * An event sent from native code to the page with {@link HydraEngine#sendEvent(HydraEvent)}
 */
public class HydraEvent {

	private String name;
	private String data;

	public HydraEvent(String name, String data) {
		this.name = name;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}
}
