package com.pridarix.up;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridarix.up";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR_COMBINED = "classicNudgeExternal";
  public static final int VERSION_CODE = 52653;
  public static final String VERSION_NAME = "4.29.0";
  public static final String FLAVOR_APP = "classic";
  public static final String FLAVOR_API = "nudge";
  public static final String FLAVOR_ENV = "external";
  public static final String PRODUCT_NAME = "vendor-upx";
  public static final String CHINA_DOWNLOAD_URL = "https://vendor.example/download/china";
  public static final boolean ENABLE_NUDGE_DEBUG = false;
  public static final int REVISION = 0;
  public static final boolean ENABLE_TESTING = false;
  public static final String API_PATH = "nudge/api/v.1.59";
  public static final String URL_SCHEME = "https";
  public static final int BUILD_NUMBER = 52653;
  public static final boolean IS_PLAY_STORE = false;
  public static final boolean ENABLE_CRASH_REPORTING = false;
  public static final String MARKET_URL = "market://details?id=com.pridarix.up";
  public static final Integer EXTRA_VERSION = null;
}
