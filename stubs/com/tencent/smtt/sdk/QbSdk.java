package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Tencent X5 QbSdk: there is no X5 core to load, so initialisation reports at
 * once that the system core is used.
 */
public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }

    /**
     * The settings are ignored here, while QbSdk applies them to the X5 core.
     */
    public static void initTbsSettings(Map<String, Object> settings) {
    }
}
