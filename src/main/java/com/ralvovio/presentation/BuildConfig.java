package com.ralvovio.presentation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralvovio.presentation";
  public static final String BUILD_TYPE = "release";
  public static final String APP_KEY = "YOUR_APP_KEY";
  public static final String APP_SECRET = "YOUR_APP_SECRET";
  public static final String CRISP_KEY = "";
  public static final String EMAIL = "";
  public static final String FLAVOR = "uim";
  public static final String HTTPS_HOST = "https://api.example/";
  public static final String HTTPS_HOST_REMOTE = "https://remote.example/";
  public static final String HTTP_REMOTE_GIT_GROUP = "https://gitee.com/example-user/client/raw/master/,https://gitlab.com/example-group/pluto/-/raw/master/";
  public static final int HTTP_REMOTE_TYPE = 3;
  public static final String LINE_LOCATION_REGEX = "(^[^#|\\s+]*)[#|\\s+]";
  public static final int LINK_STYPE = 1;
  public static final int PASSWORD_MIN_LENGTH = 6;
  public static final String PASSWORD_REGEX = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,16}$";
  public static final String PLUTO_V = "1";
  public static final String URL_PRIVACY = "https://";
  public static final String URL_QRCODE = "https://t.me/example_channel";
  public static final String URL_TELEGRAM_GROUP = "";
  public static final Boolean PAY_ALIPAY = true;
  public static final Boolean PAY_WECHAT = false;
  public static final String ADS_BANNER = "YOUR_ADS_BANNER_UNIT_ID";
  public static final String ADS_INCENTIVE = "YOUR_ADS_INCENTIVE_UNIT_ID";
  public static final String ADS_INITIALIZED = "YOUR_ADS_INITIALIZED_UNIT_ID";
  public static final String ADS_KEY = "YOUR_ADS_APP_ID";
  public static final String ADS_KEY_TEST = "YOUR_ADS_APP_ID";
  public static final String ADS_NATIVE = "YOUR_ADS_NATIVE_UNIT_ID";
  public static final String ADS_SPLASH = "YOUR_ADS_SPLASH_UNIT_ID";
  public static final Boolean USER_REGISTE_REQUEST_CODE = PAY_WECHAT;
}
