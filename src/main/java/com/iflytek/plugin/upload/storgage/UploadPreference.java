/*
 * Saves each file's server context id under its MD5 in a private SharedPreferences file, so an
 * upload can go on from where it stopped later. init must run before get or set, because
 * mPreferences is null until then.
 */
package com.iflytek.plugin.upload.storgage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 断点续传记录: the storage server's context id of each file, by the file's MD5
 */
public class UploadPreference {

    private static final String NAME = "upload_preference";
    private static final UploadPreference INSTANCE = new UploadPreference();

    private SharedPreferences mPreferences;

    public static UploadPreference getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getContextId(String md5) {
        // Gives null when no id has been saved for this MD5.
        return mPreferences.getString(md5, null);
    }

    public void setContextId(String md5, String contextId) {
        // apply makes the value readable at once and writes it to disk in the background.
        mPreferences.edit().putString(md5, contextId).apply();
    }
}
