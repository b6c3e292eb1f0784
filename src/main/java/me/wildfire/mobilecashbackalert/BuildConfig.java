package me.wildfire.mobilecashbackalert;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "400.0.0.1";
  public static final String BASE_CB_URL = "https://dev-api.vendor.example";
  public static final String BASE_CONCEPTS_URL = "https://www.portal.example";
  public static final String LIBRARY_PACKAGE_NAME = "me.wildfire.mobilecashbackalert";
  public static final String sdk_version = "400.0.0.1";
  public static final String user_agent = "MobileCashbackAlert Sdk for Android";
}
