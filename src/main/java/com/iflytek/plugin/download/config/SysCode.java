package com.iflytek.plugin.download.config;

import com.iflytek.hydra.framework.HydraConstants;

/**
 * 下载常量
 */
public class SysCode {

    // 默认下载目录
    public static final String DEFAULT_DOWNLOAD_DIR = HydraConstants.ROOT_PATH + "download/";
}
