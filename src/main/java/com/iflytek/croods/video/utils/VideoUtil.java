/*
 * Static helpers for duration text, physical screen size in pixels and px-to-dp conversion. The
 * SDK level is parsed once in the static block and decides which metrics call getScreenSize uses.
 */
package com.iflytek.croods.video.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 工具类
 */
public class VideoUtil {
	/**
	 * Used when the SDK string will not parse, so version checks treat the device as the newest
	 * level.
	 */
	private static final int ANDROID_SDK_VERSION_PREVIEW = Integer.MAX_VALUE;
	private static final int _ANDROID_SDK_VERSION;

	static {
		int ret;
		try {
			ret = Integer.parseInt(android.os.Build.VERSION.SDK);
		} catch (Exception e) {
			ret = ANDROID_SDK_VERSION_PREVIEW;
		}
		_ANDROID_SDK_VERSION = ret;
	}

	//获取时间格式为 mm:ss 或者 HH:mm:ss
	public static String getTimeDisplayString(long millis) {
		String pattern = "mm:ss";
		if (millis > 60 * 60 * 1000) {
			pattern = "HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(millis);
	}

	@TargetApi(17)
	public static int[] getScreenSize(Context context) {
		Display defaultDisplay = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int[] screenSize = new int[2];
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// From API 17 getRealMetrics gives the full display size. Older devices try the same
		// method by reflection and fall back to getMetrics, which may leave out system bars.
		if (isJellyBeanMr1OrHigher()) {
			// 17
			defaultDisplay.getRealMetrics(displayMetrics);
		} else {
			try {
				// below 17: try reflection
				Class.forName("android.view.Display")
						.getMethod("getRealMetrics", DisplayMetrics.class)
						.invoke(defaultDisplay, displayMetrics);
			} catch (Exception e) {
				defaultDisplay.getMetrics(displayMetrics);
			}
		}

		// Result is {width, height} in pixels for the current orientation.
		screenSize[0] = displayMetrics.widthPixels;
		screenSize[1] = displayMetrics.heightPixels;
		return screenSize;
	}

	/**
	 * 设备是否android4.2以上版本
	 * 
	 * @return boolean true or false
	 */
	public static boolean isJellyBeanMr1OrHigher() {
		return _ANDROID_SDK_VERSION >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * Returns -1 for a null context. Example: 300 px at density 2.0 gives 150 dp.
	 */
	public static float pxToDp(Context context, float pxValue) {
		if (context == null) {
			return -1;
		} else {
			final float scale = context.getResources().getDisplayMetrics().density;
			return pxValue / scale;
		}
	}
}
