package me.wildfire.apiwrapper;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "me.wildfire.apiwrapper";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "60.0.0.0";
  public static final String BASE_API_URL = "https://dev-api.vendor.example";
  public static final String BASE_API_URL_PROD = "https://api.vendor.example";
  public static final String BASE_API_URL_DEV = "https://dev-api.vendor.example";
  public static final String LIBRARY_PACKAGE_NAME = "me.wildfire.apiwrapper";
  public static final String sdk_version = "60.0.0.0";
  public static final String user_agent = "Acme Sdk for Android";
}
