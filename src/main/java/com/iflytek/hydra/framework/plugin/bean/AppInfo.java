/*
 * Reads the host app's version from the package manager as one string.
 */
package com.iflytek.hydra.framework.plugin.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host app's version
 */
public class AppInfo {

	/**
	 * versionName.versionCode of the host app; empty when the package can't be read
	 */
	public static String getFullVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Joins name and code with a dot: versionName 2.1 and versionCode 15 give 2.1.15.
			return info.versionName + "." + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
