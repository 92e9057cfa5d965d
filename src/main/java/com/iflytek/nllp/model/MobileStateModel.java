/*
 * Plain holder of device, OS, app and network state; fastjson serializes its public fields into
 * the JSON text that toString returns.
 */
package com.iflytek.nllp.model;

import com.alibaba.fastjson.JSON;

/**
 * @类名称: MobileStateModel
 * @类描述: 终端与系统状态, toString为发给页面的JSON
 */
public class MobileStateModel {
    public String brand;
    public String model;
    public String osVersion;
    public int sdkVersion;
    public String appVersion;
    public String networkType;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
