/*
 * Supplies the hosting Activity, which plugins keep as their Context.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;

/**
 * An Activity or Fragment that hosts a {@link Hydra} web page
 */
public interface HydraContainer {
	Activity getActivity();
}
