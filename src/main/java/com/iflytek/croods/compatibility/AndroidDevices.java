/*
 * Static device checks. hasNavBar infers an on-screen navigation bar from the absence of both a
 * hardware menu key and a back key. hasCombBar looks only at the API level, HONEYCOMB up to
 * ICE_CREAM_SANDWICH, and never uses its activity.
 */
package com.iflytek.croods.compatibility;

import android.app.Activity;
import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class AndroidDevices {

    /**
     * 有屏幕上的导航栏: 没有实体菜单键和返回键
     */
    public static boolean hasNavBar(Activity activity) {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * 状态栏和导航栏合成一条 (Android 3.x 平板的系统栏)
     */
    public static boolean hasCombBar(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
