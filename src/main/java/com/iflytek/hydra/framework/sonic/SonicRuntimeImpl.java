/*
 * A SonicRuntime built over the given Context, adding nothing to the base runtime.
 */
package com.iflytek.hydra.framework.sonic;

import android.content.Context;

import com.tencent.sonic.sdk.SonicRuntime;

/**
 * The runtime the sonic engine runs in
 */
public class SonicRuntimeImpl extends SonicRuntime {

	public SonicRuntimeImpl(Context context) {
		super(context);
	}
}
