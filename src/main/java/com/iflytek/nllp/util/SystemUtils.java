/*
 * Gathers device, OS, app version and active network into a MobileStateModel, falling back to an
 * empty version or NONE when either is unavailable.
 */
package com.iflytek.nllp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.iflytek.nllp.model.MobileStateModel;

/**
 * @类名称: SystemUtils
 * @类描述: 系统信息
 */
public class SystemUtils {

    /**
     * 获取终端、系统、应用版本与网络状态
     */
    public static MobileStateModel getSystemState(Context context) {
        MobileStateModel state = new MobileStateModel();
        state.brand = Build.BRAND;
        state.model = Build.MODEL;
        state.osVersion = Build.VERSION.RELEASE;
        state.sdkVersion = Build.VERSION.SDK_INT;
        try {
            // A missing package record leaves an empty version rather than null.
            state.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            state.appVersion = "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // NONE when there is no active network or it is not connected; otherwise the type name,
        // such as WIFI or MOBILE.
        state.networkType = info != null && info.isConnected() ? info.getTypeName() : "NONE";
        return state;
    }
}
