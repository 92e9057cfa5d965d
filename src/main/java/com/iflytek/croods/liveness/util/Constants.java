package com.iflytek.croods.liveness.util;

import android.os.Environment;

/**
 * 活体检测的常量
 */
public class Constants {

	// 调试输出（帧图像、检测日志）的存储目录
	public static final String storageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/liveness/";
}
