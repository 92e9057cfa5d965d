/*
 * Looks up one application meta-data entry by key and returns a value of any type in its string
 * form.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's &lt;meta-data&gt; from the manifest.
 */
public class ManifestUtils {

    /**
     * @return the value under key as text, or defaultValue when the manifest has none
     */
    public static String getMetaDataValue(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(key)) {
                // String.valueOf turns an integer or boolean entry into text, so 10 becomes 10,
                // and a key present with a null value becomes the text null.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        return defaultValue;
    }
}
