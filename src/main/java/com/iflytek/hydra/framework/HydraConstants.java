package com.iflytek.hydra.framework;

import android.os.Environment;

/**
 * Paths shared by the framework and its plugins
 */
public class HydraConstants {

	// The external storage root, ending with "/"
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	// The framework's files on external storage, ending with "/"
	public static final String ROOT_PATH = SDCARD_PATH + "hydra/";
}
