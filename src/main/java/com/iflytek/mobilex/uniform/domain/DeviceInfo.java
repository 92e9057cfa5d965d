/*
 * Describes the calling device in the fields Gson writes into each request: a fixed OS name, the
 * release and model from Build, and the ANDROID_ID.
 */
package com.iflytek.mobilex.uniform.domain;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The client device, sent with each request
 */
public class DeviceInfo {

    private String os;
    private String osVersion;
    private String model;
    private String deviceId;

    public static DeviceInfo getDefaultDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.os = "Android";
        info.osVersion = Build.VERSION.RELEASE;
        info.model = Build.MODEL;
        // Read from secure settings on every call; nothing is cached.
        info.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return info;
    }
}
