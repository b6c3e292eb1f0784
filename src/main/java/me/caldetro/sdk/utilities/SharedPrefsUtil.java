package me.caldetro.sdk.utilities;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's stored values: device, sender and Firebase tokens, the install's uuid and the
 * clipboard-monitoring flag.
 */
public class SharedPrefsUtil {
  private final SharedPreferences prefs;

  public SharedPrefsUtil(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public String getDeviceToken() {
    return prefs.getString("device_token", null);
  }

  public void setDeviceToken(String token) {
    prefs.edit().putString("device_token", token).apply();
  }

  public String getSenderToken() {
    return prefs.getString("sender_token", null);
  }

  public void setSenderToken(String token) {
    prefs.edit().putString("sender_token", token).apply();
  }

  public String getFcmToken() {
    return prefs.getString("fcm_token", null);
  }

  public void setFcmToken(String token) {
    prefs.edit().putString("fcm_token", token).apply();
  }

  /**
   * Made on first use and kept for the life of the install.
   */
  public synchronized String getUuid() {
    String uuid = prefs.getString("uuid", null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      prefs.edit().putString("uuid", uuid).apply();
    }
    return uuid;
  }

  public boolean isClipboardMonitoringEnabled() {
    return prefs.getBoolean("clipboard_monitoring", false);
  }

  public void setClipboardMonitoringEnabled(boolean enabled) {
    prefs.edit().putBoolean("clipboard_monitoring", enabled).apply();
  }
}
