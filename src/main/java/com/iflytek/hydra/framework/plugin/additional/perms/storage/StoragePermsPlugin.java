/*
 * A plugin whose only work is asking, while it is being constructed, for write and read access to
 * external storage through HydraPlugin's permission request.
 */
package com.iflytek.hydra.framework.plugin.additional.perms.storage;

import android.Manifest;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * Asks for the storage permissions as soon as it is created
 */
public class StoragePermsPlugin extends HydraPlugin {

	/**
	 * Code passed with the request to identify it.
	 */
	private static final int REQUEST_STORAGE_PERMISSIONS = 0x5701;

	public StoragePermsPlugin(HydraEngine engine) {
		super(engine);
		requestPermissions(REQUEST_STORAGE_PERMISSIONS, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
	}
}
