/*
 * Two server environments, mapped to base URLs by EnvironmentPath.getBaseUrl.
 */
package com.iflytek.applib.config;

/**
 * 版本检查的服务环境
 */
public enum EnvironmentType {
    TEST,
    RELEASE
}
