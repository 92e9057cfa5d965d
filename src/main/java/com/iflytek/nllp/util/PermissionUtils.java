/*
 * Checks a set of runtime permissions and requests only the ones not yet granted; the result
 * arrives in the activity's permission callback under the given request code.
 */
package com.iflytek.nllp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * @类名称: PermissionUtils
 * @类描述: 多个权限的检查与申请
 */
public class PermissionUtils {

    /**
     * @return 未授予的权限
     */
    public static List<String> checkMorePermissions(Context context, String[] permissions) {
        // Keeps the input order; an empty array gives an empty list.
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * 申请未授予的权限
     */
    public static void requestMorePermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> denied = checkMorePermissions(activity, permissions);
        // If every permission is already granted, an empty array is still passed to
        // requestPermissions.
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), requestCode);
    }
}
