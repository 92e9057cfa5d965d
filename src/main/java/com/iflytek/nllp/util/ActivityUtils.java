/*
 * Shows permission dialogs for audio recording, storage and phone state, and switches status bar
 * icons to dark. Each permission has two dialogs. The confirm variant asks again through the
 * runtime permission API, using a request code from Constant. The settings variant opens this
 * app's page in system settings. Refusing an audio dialog only shows a toast, while refusing a
 * storage or phone-state dialog ends the process. The status bar routine tries two vendor
 * reflection paths in turn, then the API 23 flag, and returns a code that the int overload can
 * later replay.
 */
package com.iflytek.nllp.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.iflytek.logger.UnicLog;
import com.iflytek.nllp.Const.Constant;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ActivityUtils {
    /**
     * MIUI
     */
    private static final int MIUI = 1;
    /**
     * FLYME
     */
    private static final int FLYME = 2;
    /**
     * Android 6.0
     */
    private static final int ANDROID_M = 3;

    /**
     * 弹出提示框
     *
     * @param activity
     */
    public static void requestRecordAudioPermissionDialog(final Activity activity) {
        // Built with the activity as its context, so it must be shown while that activity is
        // alive. The positive button handles the case the message describes, where the permission
        // has to be granted by hand in settings.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("获取录音权限失败，将导致部分功能无法正常使用，需要到设置页面手动授权")
                .setPositiveButton("去授权", (dialog1, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" scheme URI carrying the application's package name makes the
                    // details intent open this app's own page.
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", (dialog12, which) -> Toast.makeText(activity, "您取消授予应用程序录音权限，将无法使用录音评测功能！", Toast.LENGTH_LONG).show())
                .setOnCancelListener(dialog13 -> Toast.makeText(activity, "您取消授予应用程序录音权限，将无法使用录音评测功能！", Toast.LENGTH_LONG).show())
                .create();

        // Not cancelable, so the back key and outside taps do not dismiss it and the user has to
        // pick a button. This means the cancel listener above is normally not reached.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 弹出提示框
     *
     * @param activity
     */
    public static void confirmRequestRecordAudioPermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("为保证你能正常使用应用全部功能，我们需要你授予应用录音权限")
                .setPositiveButton("授权", (dialog1, which) -> {
                    // Checks again before asking, since the permission may have been granted after
                    // the dialog appeared. The result arrives in the activity's
                    // onRequestPermissionsResult with SPLASH_REQUEST_RECORD_PERMISSION as the
                    // request code.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, Constant.PERMISSIONS_AUDIO, Constant.SPLASH_REQUEST_RECORD_PERMISSION);
                    }
                })
                .setNegativeButton("取消", (dialog12, which) -> Toast.makeText(activity, "您取消授予应用程序录音权限，将无法使用录音评测功能！", Toast.LENGTH_LONG).show())
                .setOnCancelListener(dialog13 -> Toast.makeText(activity, "您取消授予应用程序录音权限，将无法使用录音评测功能！", Toast.LENGTH_LONG).show())
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 确认是否授权
     *
     * @param activity
     */
    public static void confirmRequestStoragePermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("读写存储权限被禁止，将导致应用程序无法正常使用，请授予应用程序读写存储权限")
                .setPositiveButton("授权", (dialog1, which) -> {
                    // Only WRITE_EXTERNAL_STORAGE is checked, but the request passes the whole
                    // Constant.PERMISSIONS_STORAGE array. It uses its own request code so the
                    // activity can tell this result apart from the audio one.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, Constant.PERMISSIONS_STORAGE, Constant.SPLASH_REQUEST_STORAGE_PERMISSION);
                    }
                })
                .setNegativeButton("取消", (dialog12, which) -> {
                    // Refusing storage ends the app instead of letting it continue without the
                    // permission. The cancel listener below does the same.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .setOnCancelListener(dialog13 -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 弹出提示框
     *
     * @param activity
     */
    public static void requestStoragePermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("读写存储权限被禁止，将导致应用程序无法正常使用，需要到设置页面手动授权")
                .setPositiveButton("去授权", (dialog1, which) -> {
                    // Settings-page variant of the storage dialog. It builds the same details
                    // intent as the audio version, but declining here exits the process.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", (dialog12, which) -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .setOnCancelListener(dialog13 -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same pattern as the storage confirm dialog, applied to READ_PHONE_STATE with its own request
     * code. Declining or cancelling kills the process.
     */
    public static void confirmRequestStatePermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("获取手机状态权限被禁止，将导致应用程序无法正常使用，请授予应用程序获取手机状态权限")
                .setPositiveButton("授权", (dialog1, which) -> {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, Constant.PERMISSIONS_STATE, Constant.SPLASH_REQUEST_PHONE_STATE_PERMISSION);
                    }
                })
                .setNegativeButton("取消", (dialog12, which) -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .setOnCancelListener(dialog13 -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Settings-page variant for phone state. As with storage, the negative button and the cancel
     * listener both exit the process.
     */
    public static void requestStatePermissionDialog(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未授权")
                .setMessage("获取手机状态权限被禁止，将导致应用程序无法正常使用，需要到设置页面手动授权")
                .setPositiveButton("去授权", (dialog1, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", (dialog12, which) -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .setOnCancelListener(dialog13 -> {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 如果透明状态栏是有效的话，那么设置沉浸模式
     *
     * @param activity                activity
     * @param activateTranslucentStatus 是否激活透明状态栏
     */
    private static void setTranslucentStatus(Activity activity, boolean activateTranslucentStatus) {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older versions do nothing here. The
        // flag is set with |= or cleared with &= ~flag on the window's current attributes, so
        // every other bit in flags keeps its value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            if (activateTranslucentStatus) {
                winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            } else {
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            }
            // Editing winParams has no effect on the window until setAttributes writes it back.
            window.setAttributes(winParams);
        }
    }

    /**
     * 设置状态栏为亮色模式，使状态栏文字和图标为暗色
     * 最低支持版本>=19
     *
     * @param activity
     * @param mode     是否把状态栏字体及图标颜色设置为深色
     * @return 0, 1, 2 or 3
     */
    public static int setStatusBarLightMode(Activity activity, boolean mode) {
        // A result of 0 means no path applied: below API 19, on API 19 to 22 when both vendor
        // paths fail, or when an exception is thrown before a branch sets a value. The first path
        // that succeeds wins. For example, if the MIUI reflection works, the result is 1 even on
        // API 23, and the later branches are skipped.
        int result = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (MIUISetStatusBarLightMode(activity, mode)) {
                    result = MIUI;
                } else if (FLYMESetStatusBarLightMode(activity.getWindow(), mode)) {
                    result = FLYME;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Reached on API 23 and above when neither vendor path worked, for example a
                    // stock device on API 26, which returns 3. setSystemUiVisibility replaces the
                    // decor view's existing visibility flags with layout-fullscreen plus, when
                    // mode is true, the light status bar flag.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            (mode ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
                    result = ANDROID_M;
                }
                // Translucent status is switched on for every path on API 19 and above, including
                // when result stays 0.
                setTranslucentStatus(activity, true);
            }
        } catch (Exception e) {
            UnicLog.i("ActivityUtils", "setStatusBarLightMode IS ERROR!!!");
        }
        return result;
    }

    /**
     * 执行上面的结果，时能成功的
     *
     * @param activity activity
     * @param mode     @link{setStatusBarLightMode} 函数的返回值
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void setStatusBarLightMode(Activity activity, int mode) {
        // Replays a code returned by the boolean overload, always with dark icons on. A code of 0,
        // or any unknown value, does nothing. Unlike the boolean overload, this one never touches
        // translucent status.
        if (mode == MIUI) {
            ActivityUtils.MIUISetStatusBarLightMode(activity, true);
        } else if (mode == FLYME) {
            ActivityUtils.FLYMESetStatusBarLightMode(activity.getWindow(), true);
        } else if (mode == ANDROID_M) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 设置状态栏字体图标为深色（Flyme）
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功執行返回 true
     */
    private static boolean FLYMESetStatusBarLightMode(Window window, boolean dark) {
        // Returns true only when both reflected fields exist on WindowManager.LayoutParams.
        // Otherwise getDeclaredField throws, the catch turns that into false, and the caller moves
        // on to its next path.
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The dark-icon bit is a static field, so it is read with a null instance.
                // meizuFlags is an instance field, so it is read from and written to lp.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The modified params reach the window only through setAttributes, and result is
                // set only after that call succeeds.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                // 非 Flyme 系统
            }
        }
        return result;
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     * 可以用来判断是否为MIUI用户
     *
     * @param activity 需要设置的activity
     * @param dark     是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功執行返回 true
     */
    private static boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        // Returns true only if the hidden params class, its static field and setExtraFlags on the
        // window's runtime class are all found. Class.forName or getMethod throw on other systems,
        // which leaves result false.
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // Both calls pass the same flag as the second argument. The first argument is
                // either the flag itself, to turn dark mode on, or 0, to turn it off.
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                // Set before the API 23 step, so true means the vendor call worked. In the clear
                // branch below, SYSTEM_UI_FLAG_VISIBLE replaces all visibility flags, which drops
                // layout-fullscreen as well.
                result = true;
                // Android 6.0 以上的官方亮色状态栏设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        //状态栏亮色且黑色字体
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        //清除黑色字体
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            } catch (Exception e) {
                // On systems without these members, the stack trace is printed and false is
                // returned.
                e.printStackTrace();
            }
        }
        return result;
    }
}
