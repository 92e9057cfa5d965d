package com.iflytek.cloud.util;

import android.content.Context;

/**
 * Stand-in for the cloud speech SDK's ResourceUtil: names an offline engine resource. The
 * stand-in engines have no offline resources, so the name is only passed along.
 */
public class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets, res, path
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type.name() + "|" + path;
    }
}
