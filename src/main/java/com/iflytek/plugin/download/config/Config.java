/*
 * Static setting for how many downloads run at once; it is read each time a task is executed.
 */
package com.iflytek.plugin.download.config;

/**
 * 下载配置
 */
public class Config {

    // 同时下载的最大通道数, 1 到 10
    private static int maxChannel = 3;

    public static int getMaxChannel() {
        return maxChannel;
    }

    public static void setMaxChannel(int maxChannel) {
        Config.maxChannel = maxChannel;
    }
}
