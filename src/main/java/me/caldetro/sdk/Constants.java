package me.caldetro.sdk;

/**
 * Keys and values shared by the SDK's services and receivers.
 */
public final class Constants {
  /** Int extra telling CaldetroForegroundService why it was started. */
  public static final String KEY_WL_SERVICE_STARTUP_TYPE = "key_wl_service_startup_type";
  public static final int WL_INT_STARTUP_PACKAGE_UPDATED = 1;

  private Constants() {
  }
}
