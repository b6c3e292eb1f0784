package me.caldetro.sdk.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import me.wildfire.mobilecashbackalert.PendingIntentUtilities;

/**
 * Helpers for the SDK's notifications.
 */
public class Utilities {

  /**
   * The host app's launch intent, as PendingIntentUtilities finds it.
   */
  public AppPendingIntent getAppPendingIntent(Context context) {
    return new AppPendingIntent(new PendingIntentUtilities().getAppPendingIntent(context));
  }

  public static class AppPendingIntent {
    private final Intent intent;

    AppPendingIntent(Intent intent) {
      this.intent = intent;
    }

    /**
     * Opens the host app; null when it has no launcher activity.
     */
    public PendingIntent getPendingIntent(Context context) {
      if (intent == null) {
        return null;
      }
      return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
  }
}
