package com.iflytek.nllp.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "123456";
  public static final int VERSION_CODE = 1020;
  public static final String VERSION_NAME = "4.0.1020";
  public static final Integer SPLASH_TYPE = 0;
  public static final boolean LOG_DEBUG = false;
  public static final String SERVER_URL = "http://app-server.example/";
  public static final String WEB_URL_String = "http://app-server.example/appvue";
}
