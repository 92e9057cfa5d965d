/*
 * Set-only body of a uniform request. Gson writes the fields under their own names, so each name
 * is part of the wire format.
 */
package com.iflytek.mobilex.uniform.domain;

import com.google.gson.JsonObject;

/**
 * A request to the uniform server: the app, a serial number, the method and its parameters,
 * and the client's version and device
 */
public class RequestData {

    private String appId;
    private String requestSn;
    private String method;
    /**
     * Kept as a JsonObject so any method's parameters nest in the JSON as they are.
     */
    private JsonObject requestParams;
    private String appVersion;
    private DeviceInfo deviceInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRequestSn(String requestSn) {
        this.requestSn = requestSn;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestParams(JsonObject requestParams) {
        this.requestParams = requestParams;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
