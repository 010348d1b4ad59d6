package com.ralvovio.demo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final Boolean DEBUGGABLE = false;
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.ralvovio.bluelayer";
  public static final String FLAVOR = "uim";
  public static final int VERSION_CODE = 104010;
  public static final String VERSION_NAME = "1.0.4.01";
  public static final String URL_TELEGRAM_GROUP = "";
}
