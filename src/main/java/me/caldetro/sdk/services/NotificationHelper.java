/*
 * Builds, posts and removes the SDK's notifications through NotificationCompat. On Android O and
 * up, each builder method first creates a channel whose ID is NotificationData's channel ID plus a
 * one-digit suffix. removePeek, showPeekNotification and wlEnabledByUser post under
 * NotificationData's notification ID, so each replaces whatever the others showed last, while
 * empty only returns its notification. showPeekNotification stores preview text under previewLock,
 * shows share and undo actions, and schedules removePeek on the main looper. removePeek clears
 * that text, and showShareData hands whatever is still stored to the Listener.
 */
package me.caldetro.sdk.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import me.caldetro.sdk.R;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.models.NotificationData;
import me.caldetro.sdk.utilities.Utilities;

/**
 * NotificationHelper class
 * Helper class to manage app notifications
 */
public final class NotificationHelper {
    public static final String TAG = "NotificationHelper";

    public static final int CREATE_NOTIFICATION_ENABLE_ID = 107;
    public static final int CREATE_NOTIFICATION_LEARN_MORE_ID = 108;
    public static final int CREATE_NOTIFICATION_TERMS_ID = 109;
    public static final int PEEK_NOTIFICATION_REMOVE_PEEK_TERMS_ID = 110;
    public static final int PEEK_NOTIFICATION_ENABLED_ENABLE_ID = 111;
    public static final int PEEK_NOTIFICATION_ENABLED_TERMS_ID = 112;
    /**
     * Only 105 and 106 are used here: they go to IntentBuilder with the context when the peek's
     * undo and share actions are built.
     */
    public static final int PEEK_NOTIFICATION_UNDO_ID = 105;
    public static final int PEEK_NOTIFICATION_SHARE_ID = 106;

    /**
     * Suffixes are appended to NotificationData's channel ID so each kind of notification gets its
     * own channel; a channel ID of "7" gives "71" for the peek, "72" for removal and "74" for
     * enabled.
     */
    public final String CHANNEL_POSTFIX_PEEK = "1";
    public final String CHANNEL_POSTFIX_REMOVE = "2";
    public final String CHANNEL_POSTFIX_RESTART = "3";
    public final String CHANNEL_POSTFIX_ENABLED = "4";
    public final String CHANNEL_POSTFIX_EMPTY = "5";

    public NotificationManager notificationManager;
    public ApiModule apiModule;
    public IntentBuilder intentBuilder;

    //All notification data
    public NotificationData notificationData;

    public Resources resources;

    /**
     * previewLock guards previewData; previewData stays null until a peek or setPreviewData stores
     * text, and removePeek sets it back to null.
     */
    public Object previewLock;
    public String previewData;
    public Utilities utilities;
    public int notificationId;

    public Listener listener;

    // Runs the peek's removal timer, so that a new peek can cancel the one before it.
    private final Handler peekTimer = new Handler(Looper.getMainLooper());

    /**
     * All five arguments are kept as fields; the Utilities instance, the lock and an IntentBuilder
     * over the same resources are created here, so every method can run right after construction.
     */
    public NotificationHelper(
            @NonNull NotificationData notificationData,
            @NonNull NotificationManager notificationManager,
            @NonNull Resources resources,
            @NonNull ApiModule apiModule,
            @NonNull Listener listener
    ) {
        this.apiModule = apiModule;
        this.listener = listener;
        this.resources = resources;
        this.notificationData = notificationData;

        utilities = new Utilities();

        this.notificationManager = notificationManager;

        this.previewLock = new Object();
        this.intentBuilder = new IntentBuilder(resources);
    }

    /**
     * Create an empty notification on its own silent channel
     * @return created notification
     */
    public Notification empty() {
        Context context = this.apiModule.getProvider().provideApplicationContext();
        NotificationCompat.Builder builder;
        // From API 26 a notification must name a registered channel, so the channel is built and
        // registered before the builder is used; older versions take the builder without a
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String notificationChannelId = "9191919191" + this.CHANNEL_POSTFIX_EMPTY;
            String name = "Empty";

            // With IMPORTANCE_NONE the system does not show notifications posted to this channel.
            int importance = NotificationManager.IMPORTANCE_NONE; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription("Empty Channel");
            mChannel.setShowBadge(false);
            mChannel.enableVibration(false);
            mChannel.enableLights(false);
            mChannel.setName(name);
            // A null sound with null attributes turns the channel's sound off.
            mChannel.setSound(null, null);

            //Create notification builder
            builder = new NotificationCompat.Builder(context, notificationChannelId);

            //Register the channel with the system
            this.notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setPriority(Notification.PRIORITY_MAX)
                .setContentTitle("")
                .setContentText("")
                .setWhen(0);
        // The notification is only built and returned; nothing is posted here.
        return builder.build();
    }

    /**
     * Get the notification channel ID as a number
     * @return notification channel ID
     */
    public int getNotificationId() {
        // Parses the channel ID string, not the notification ID, with Integer.parseInt: "42" gives
        // 42, while a non-numeric value or one outside the int range throws NumberFormatException.
        return Integer.parseInt(notificationData.getChannelId());
    }

    /**
     * Remove peek
     */
    public void removePeek() {
        // Clearing the preview first turns any later showShareData call into a no-op, so a share
        // tap after removal hands nothing to the listener.
        synchronized (previewLock) {
            previewData = null;
        }
        Context context = this.apiModule.getProvider().provideApplicationContext();
        //Set large view icon
        Drawable largeIcon = resources.getDrawable(R.drawable.wl_notification_icon_large);

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String notificationChannelId = this.notificationData.getChannelId() + this.CHANNEL_POSTFIX_REMOVE;
            String name = "Remove Peek";
            String description = "Remove Peek Notification";

            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(false);
            mChannel.enableLights(true);
            mChannel.setShowBadge(false);
            mChannel.setName(name);
            mChannel.setSound(null, null);

            //Create notification builder
            builder = new NotificationCompat.Builder(context, notificationChannelId);

            //Register the channel with the system
            this.notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // setOnlyAlertOnce keeps this update from alerting again when it replaces the peek, and
        // the all-zero pattern gives no vibration.
        builder.setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.drawable.wl_notification_icon_small)
                .setContentTitle(context.getString(R.string.wl_notification_settings_title_text))
                .setContentText(context.getString(R.string.wl_notification_settings_sub_title_text))
                .setOnlyAlertOnce(true)
                .setLargeIcon(((BitmapDrawable)largeIcon).getBitmap())
                .setSound(null)
                .setVibrate(new long[]{0, 0, 0, 0})
                .setContentIntent(utilities.getAppPendingIntent(context).getPendingIntent(context))
                .setWhen(0);
        // The single action opens earnings, with its label coloured by setColor.
        builder.addAction(R.drawable.wl_notification_transparent, setColor(R.string.wl_notification_buttons_view_earnings_text), intentBuilder.createViewEarningsPendingIntent(context));
        //Notify on the notification manager
        this.notificationManager.notify(Integer.parseInt(notificationData.getNotificationId()), builder.build());
    }

    /**
     * Loads the string resource and spans its whole length with the wl_orange colour; an empty
     * string gives a span from 0 to 0.
     */
    public SpannableString setColor(int id) {
        String text = resources.getString(id);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.wl_orange)), 0, text.length(), 0);
        return spannableString;
    }

    /**
     * Store the data to offer for sharing
     * @param previewData data to share
     */
    public void setPreviewData(@NonNull String previewData) {
        // Only stores the text; nothing is posted, and showShareData delivers it later.
        synchronized (previewLock) {
            this.previewData = previewData;
        }
    }

    /**
     * Show notification meant for user verification of the generated data to share
     * @param previewData data to share
     */
    public void showPeekNotification(@NonNull String previewData) {
        // Stored before the notification is posted, so a share tap on this peek already finds the
        // text.
        synchronized (previewLock) {
            this.previewData = previewData;
        }
        Context context = this.apiModule.getProvider().provideApplicationContext();
        //Line 1 for extended peek notification bar
        String bigViewText1 = resources.getString(R.string.wl_notification_large_view_line1_peek_text);
        //Line 2 for extended peek notification bar
        String bigViewText2 = resources.getString(R.string.wl_notification_large_view_line2_peek_text);

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String notificationChannelId = this.notificationData.getChannelId() + this.CHANNEL_POSTFIX_PEEK;
            String name = "Peek";
            String description = "Peek notificaition Channel";

            // High importance lets the peek appear as a heads-up notification on O and up.
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setName(name);
            mChannel.setVibrationPattern(new long[]{0, 0, 0, 0});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);

            //Create notification builder
            builder = new NotificationCompat.Builder(context, notificationChannelId);

            //Register the channel with the system
            this.notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setContentTitle(resources.getString(R.string.wl_notification_default_title_peek_text));
        builder.setContentText(resources.getString(R.string.wl_notification_default_content_peek_text));

        //Set large view icon
        Drawable largeIcon = resources.getDrawable(R.drawable.wl_notification_icon_large);

        // The share action carries code 106 and the undo action code 105, both with orange labels.
        builder.setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(bigViewText1)
                .setContentText(bigViewText2)
                .setSmallIcon(R.drawable.wl_notification_icon_small)
                .setLargeIcon(((BitmapDrawable)largeIcon).getBitmap())
                .addAction(R.drawable.wl_notification_transparent, setColor(R.string.wl_notification_buttons_share_text), intentBuilder.createPreviewPendingIntent(context, PEEK_NOTIFICATION_SHARE_ID))
                .addAction(R.drawable.wl_notification_transparent, setColor(R.string.wl_notification_buttons_undo_text), intentBuilder.createUndoPendingIntent(context, PEEK_NOTIFICATION_UNDO_ID))
                .setVibrate(new long[]{0, 0, 0, 0})
                .setContentIntent(utilities.getAppPendingIntent(context).getPendingIntent(context))
                .setWhen(0);
        // Replaces whatever removePeek or wlEnabledByUser last posted under this ID.
        this.notificationManager.notify(Integer.parseInt(notificationData.getNotificationId()), builder.build());

        // remove the peek after five minutes
        // 300000 ms is 5 × 60 × 1000, five minutes. An earlier timer is cancelled, so the removal
        // counts from the latest peek. The runnable keeps this helper reachable until it runs.
        peekTimer.removeCallbacksAndMessages(null);
        peekTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, where removePeek clears previewData and swaps the peek
                // for the low-priority notification under the same ID.
                removePeek();
            }
        }, 300000);
    }

    /**
     * Hand the current preview data to the listener
     */
    public void showShareData() {
        // The field is read once without the lock to return early when nothing is stored, then
        // checked again inside the lock because removePeek may clear it in between.
        String currentPreview = this.previewData;
        if(currentPreview == null)
            return;
        synchronized(previewLock) {
            if(this.previewData != null) {
                // The listener runs while previewLock is held, so setPreviewData,
                // showPeekNotification and removePeek on other threads wait until it returns.
                this.listener.onPreviewSelected(this.previewData);
            }
        }
    }

    /**
     * Show the notification for caldetro being enabled by the user
     * @param intent intent the service was started with
     * @return created notification
     */
    public Notification wlEnabledByUser(Intent intent) {
        // Builds the notification, posts it under NotificationData's notification ID and returns
        // the same object to the caller.
        Context context = this.apiModule.getProvider().provideApplicationContext();

        Notification notification;

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String notificationChannelId = this.notificationData.getChannelId() + this.CHANNEL_POSTFIX_ENABLED;
            String name = "Enabled by User";
            String description = "Enabled by User";

            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            mChannel.setVibrationPattern(new long[]{0, 0, 0, 0});
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.enableLights(true);
            mChannel.setSound(null, null);
            mChannel.setDescription("Enable caldetro notification channel");
            mChannel.setName(name);

            //Create notification builder
            builder = new NotificationCompat.Builder(context, notificationChannelId);

            //Register the channel with the system
            this.notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        //Set large view icon
        Drawable largeIcon = resources.getDrawable(R.drawable.wl_notification_icon_large);

        // PRIORITY_MIN applies only before O; from O on, the channel's IMPORTANCE_LOW decides how
        // it is shown.
        builder.setPriority(Notification.PRIORITY_MIN)
                .setSmallIcon(R.drawable.wl_notification_icon_small)
                .setContentTitle(context.getString(R.string.wl_notification_settings_title_text))
                .setContentText(resources.getString(R.string.wl_notification_settings_sub_title_text))
                .setLargeIcon(((BitmapDrawable)largeIcon).getBitmap())
                .setContentIntent(utilities.getAppPendingIntent(context).getPendingIntent(context))
                .setWhen(0);

        builder.addAction(R.drawable.wl_notification_transparent, setColor(R.string.wl_notification_buttons_view_earnings_text), intentBuilder.createViewEarningsPendingIntent(context));
        notification = builder.build();
        this.notificationManager.notify(Integer.parseInt(notificationData.getNotificationId()), notification);
        return notification;
    }

    /**
     * Listener interface
     */
    protected interface Listener {
        /**
         * Called only from showShareData, with the stored non-null preview text, while previewLock
         * is held.
         */
        void onPreviewSelected(@NonNull String previewData);
    }
}
