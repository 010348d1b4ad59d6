package com.ralvovio.ui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralvovio.ui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uim";
  public static final String EMAIL = "";
  public static final String URL_PRIVACY = "https://";
  public static final String URL_TELEGRAM_GROUP = "";
  public static final Boolean STORE_SHOW_TOOLBAR = true;
  public static final Integer UI_STYLE = 1;
  public static final Integer UI_STYLE_BOTTOM = 2;
  public static final Integer UI_STYLE_LEFT =
      (com.ralvovio.ui.BuildConfig.UI_STYLE);
}
