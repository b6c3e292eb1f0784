package me.caldetro.sdk;

import java.util.List;

import me.caldetro.sdk.models.Vanity;

/**
 * Public SDK entry point; most calls report results through listener callbacks.
 */
public interface Api {
  void stopMonitoring();

  String getVanityBaseUrl();

  void getMerchants(List<Long> ids, MerchantListener listener);

  void getCommissionStatsDetails(CommissionStatDetailsListener listener);

  void enableClipboardMonitoring();

  void disableClipboardMonitoring();

  boolean isClipboardMonitoringEnabled();

  void startInputMonitor() throws Exception;

  void startClipboardMonitoringService() throws Exception;

  void createVanityUrl(String url, String desiredVanity, VanityListener listener);

  /**
   * Blocking variant that reports errors by throwing instead of through a listener.
   */
  Vanity createVanityUrl(String url, String desiredVanity) throws Exception;
}
