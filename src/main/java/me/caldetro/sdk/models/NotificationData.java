package me.caldetro.sdk.models;

import java.io.Serializable;

/**
 * Channel and notification id of the SDK's notifications, as decimal strings: NotificationHelper
 * appends a postfix to the channel id and parses both as ints.
 */
public class NotificationData implements Serializable {
  private final String channelId;
  private final String notificationId;

  /**
   * The SDK's defaults: one number for both, so the service's foreground notification (under
   * NotificationHelper.getNotificationId, the channel id) is the one the peek replaces.
   */
  public NotificationData() {
    this("4242421", "4242421");
  }

  public NotificationData(String channelId, String notificationId) {
    this.channelId = channelId;
    this.notificationId = notificationId;
  }

  public String getChannelId() {
    return channelId;
  }

  public String getNotificationId() {
    return notificationId;
  }
}
