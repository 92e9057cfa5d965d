package com.iflytek.logger;

import android.os.Environment;

/**
 * 日志常量.
 */
public class LogConstant {
    /**
     * 日志根目录, 以"/"结尾
     */
    public static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/unicLog/";
}
