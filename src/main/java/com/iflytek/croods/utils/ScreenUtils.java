/*
 * Converts between dp and pixels using the display density, reads the full screen size and the
 * status bar height, and sets window and system UI flags that hide or restore the status and
 * navigation bars. Every method is static and keeps no state, and each reads only the Context or
 * Activity passed in, so calls need no particular order.
 */
package com.iflytek.croods.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.iflytek.croods.compatibility.AndroidDevices;
import com.iflytek.mobilex.utils.AndroidVersion;

import java.lang.reflect.Field;

public class ScreenUtils {

    /**
     * dp转换成px
     *
     * @param dp dp值
     * @return px值
     */
    public static float dpToPx(Context context, float dp) {
        // A null context returns -1 instead of throwing, and the rounding variants below then
        // truncate -1 + 0.5f toward zero to 0.
        if (context == null) {
            return -1;
        }
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // With a density of 2.0, for example, 16 dp becomes 32 px.
        return dp * displayMetrics.density;
    }

    /**
     * px转换成dp
     *
     * @param px px值
     * @return dp值
     */
    public static float pxToDp(Context context, float px) {
        if (context == null) {
            return -1;
        }
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / metrics.density;
    }

    /**
     * dp转换成px四舍五入正整数
     *
     * @param dp dp值
     * @return px值
     */
    public static int dpToPxInt(Context context, float dp) {
        // Adding 0.5f before the int cast rounds non-negative results to the nearest pixel, so
        // 10.6 px becomes 11.
        return (int) (dpToPx(context, dp) + 0.5f);
    }

    /**
     * px转换成dp四舍五入正整数
     *
     * @param px px值
     * @return dp值
     */
    public static int pxToDpCeilInt(Context context, float px) {
        // This uses the same rounding as dpToPxInt, so at a density of 3.0, 50 px becomes 16.67 dp
        // and then 17.
        return (int) (pxToDp(context, px) + 0.5f);
    }

    /**
     * The result holds the width in pixels at index 0 and the height at index 1, both for the
     * current orientation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth, screenHeight;
        int[] screenSizes = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        // Before API 17, getRealMetrics is looked up by reflection, and if that call fails the
        // code falls back to getMetrics, which can report a smaller area.
        if (AndroidVersion.isJellyBeanMr1OrHigher()) {
            display.getRealMetrics(metrics);
        } else {
            try {
                @SuppressWarnings("rawtypes")
                Class c = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked")
                java.lang.reflect.Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, metrics);
            } catch (Exception e) {
                display.getMetrics(metrics);
            }
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenSizes[0] = screenWidth;
        screenSizes[1] = screenHeight;
        return screenSizes;
    }

    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;

        Object obj = null;

        Field field = null;

        int resourceId = 0, statusBarHeight = 0;

        try {

            // The status bar height is read from the platform's internal dimen class by
            // reflection, and any failure leaves the result at 0.
            c = Class.forName("com.android.internal.R$dimen");

            obj = c.newInstance();

            field = c.getField("status_bar_height");

            resourceId = Integer.parseInt(field.get(obj).toString());

            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);

        } catch (Exception e1) {

            e1.printStackTrace();

        }
        return statusBarHeight;
    }

    /**
     * 隐藏状态栏和导航栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void dimStatusAndNavBar(Activity activity, boolean isEnable) {
        // Flags are built in two masks: visibility is always applied, while navbar is merged in
        // only on devices that have a navigation bar.
        int visibility = 0;
        // flags that only apply when the device has a navigation bar
        int navbar = 0;
        final boolean hasNavBar = AndroidDevices.hasNavBar(activity);
        if (AndroidVersion.isJellyBeanOrHigher()) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!hasNavBar) {
                // LAYOUT_STABLE is requested only when there is no navigation bar.
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            navbar |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (isEnable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            navbar |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            // On devices that have a comb bar, only LOW_PROFILE is added, and the hide, immersive
            // and fullscreen flags are skipped.
            if (!AndroidDevices.hasCombBar(activity)) {
                navbar |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (AndroidVersion.isKitKatOrHigher()) {
                    visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                if (AndroidVersion.isJellyBeanOrHigher()) {
                    visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            }
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // On KitKat or later, with a navigation bar and no comb bar, enabling applies
        // LAYOUT_FULLSCREEN, IMMERSIVE, FULLSCREEN, LAYOUT_HIDE_NAVIGATION, LOW_PROFILE and
        // HIDE_NAVIGATION.
        if (!hasNavBar) {
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        } else {
            visibility |= navbar;
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }
}
