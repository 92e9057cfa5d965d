/*
 * Reads the system brightness setting and sets the current window's screenBrightness, which is a
 * fraction 0..1, with a negative value meaning the window follows the system. changeBrightness
 * relies on that negative value to start from the system level.
 */
package com.iflytek.croods.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 亮度工具: 只改当前窗口的亮度, 不改系统设置
 */
public class BrightnessUtils {

    /**
     * 系统亮度 0..255, 读不到时取中间值 127
     */
    public static int getSystemBrightness(Activity activity) {
        // Falls back to 127 when the setting can't be read.
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
    }

    /**
     * 设置窗口亮度
     *
     * @param brightness 0..255
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Maps 0..255 to 0..1, e.g. 255 gives 1.0 and 128 about 0.502.
        attributes.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(attributes);
    }

    /**
     * 窗口亮度加上 delta (未设置过时从系统亮度算起), 限制在 0.01..1
     *
     * @return 新的亮度 0..1
     */
    public static float changeBrightness(Activity activity, float delta) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        float current = attributes.screenBrightness < 0 ? getSystemBrightness(activity) / 255f
                : attributes.screenBrightness;
        // Clamped to 0.01..1; e.g. current 0.5 with delta -0.6 gives 0.01, and 0.9 with delta 0.3
        // gives 1.
        attributes.screenBrightness = Math.min(Math.max(current + delta, 0.01f), 1f);
        activity.getWindow().setAttributes(attributes);
        return attributes.screenBrightness;
    }
}
