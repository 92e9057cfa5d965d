/*
 * Chooses the version-check server's base URL. RELEASE always maps to the fixed release address.
 * TEST maps to a static address that setTestBaseUrl can replace at run time for every later call.
 */
package com.iflytek.applib.config;

/**
 * 版本检查服务的地址
 */
public class EnvironmentPath {

    public static final String RELEASE_BASE_URL = "http://release.paas.example";

    private static String sTestBaseUrl = "http://stage.paas.example/mapp";

    public static String getTestBaseUrl() {
        return sTestBaseUrl;
    }

    public static void setTestBaseUrl(String testBaseUrl) {
        sTestBaseUrl = testBaseUrl;
    }

    /**
     * 环境对应的服务地址
     */
    public static String getBaseUrl(EnvironmentType type) {
        return type == EnvironmentType.TEST ? sTestBaseUrl : RELEASE_BASE_URL;
    }
}
