/*
 * Compares the page's dotted SDK version with 2.0.0 part by part to tell whether the page predates
 * version control.
 */
package com.iflytek.hydra.framework;

/**
 * Versions of the page's JS SDK
 */
public class HydraVersion {

	// The first JS SDK version with version control
	private static final String VERSION_CONTROL = "2.0.0";

	/**
	 * True when the dotted version is older than {@link #VERSION_CONTROL}
	 */
	public static boolean isBeforeVersionControl(String version) {
		String[] parts = version.split("\\.");
		String[] base = VERSION_CONTROL.split("\\.");
		for (int i = 0; i < base.length; i++) {
			// Missing or non-numeric parts count as 0: "2" compares as 2.0.0 and gives false, and
			// "abc" gives true.
			int part = i < parts.length ? parseInt(parts[i]) : 0;
			int basePart = Integer.parseInt(base[i]);
			if (part != basePart) {
				// The first part that differs decides; for example, "1.9.3" stops at 1 < 2 and
				// returns true. Parts after the third are never read.
				return part < basePart;
			}
		}
		return false;
	}

	private static int parseInt(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
