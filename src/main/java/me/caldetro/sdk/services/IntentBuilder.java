/*
 * Builds the PendingIntents that notifications use. The enable, preview, undo and feedback intents
 * start CaldetroForegroundService, and each one is marked by boolean extras. The learn-more, terms
 * and earnings intents open a URI with ACTION_VIEW. Each method returns its PendingIntent without
 * firing it. Every method passes FLAG_UPDATE_CURRENT, so a later call with a matching request code
 * and intent replaces the extras of the earlier one.
 */
package me.caldetro.sdk.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.models.NotificationData;

/**
 * Builder for generating the pending intents used in the Caldetro SDK.
 */
public class IntentBuilder {

    public Resources resources;

    public IntentBuilder(Resources resources) {
        this.resources = resources;
    }

    /**
     * The notification data travels as an extra, so the service receives it when the intent fires.
     * Building again with the same rc swaps in the newest data.
     */
    public PendingIntent createEnablePendingIntent(NotificationData notificationData, Context context, int rc) {
        Intent resultIntent = new Intent(context, CaldetroForegroundService.class);
        resultIntent.putExtra("key_enable_from_non_persistent_notification", true);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        resultIntent.putExtra("caldetro_notification_data", notificationData);
        PendingIntent resultPendingIntent =
                PendingIntent.getService(context, rc, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return resultPendingIntent;
    }

    public PendingIntent createLearnMorePendingIntent(Context context, int rc) {

        // The broadcast is sent as soon as this method is called, not when the returned intent
        // later fires. Building the intent therefore already closes open system dialogs.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent actionIntent = new Intent(Intent.ACTION_VIEW);

        actionIntent.setData(Uri.parse("https://www.sharelinks.example"));

        PendingIntent actionPendingIntent = PendingIntent.getActivity(
                context,
                rc,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return actionPendingIntent;
    }

    /**
     * The preview, undo and feedback intents differ only in their extras, which
     * Intent.filterEquals ignores. With the same rc they resolve to one PendingIntent, and the
     * last call's extras win, so callers must give each one a distinct rc.
     */
    public PendingIntent createPreviewPendingIntent(Context context, int rc) {

        final Intent previewIntent = new Intent(context, CaldetroForegroundService.class);
        previewIntent.putExtra("wl_notification_preview_pressed", true);
        previewIntent.putExtra("wl_from_button_press", true);

        PendingIntent previewPendingIntent = PendingIntent.getService(
                context,
                rc,
                previewIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return previewPendingIntent;
    }

    public PendingIntent createTermsPendingIntent(Context context, int rc) {

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        Intent actionIntent = new Intent(Intent.ACTION_VIEW);
        actionIntent.setData(Uri.parse("https://www.sharelinks.example/terms"));

        PendingIntent actionPendingIntent = PendingIntent.getActivity(
                context,
                rc,
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return actionPendingIntent;
    }

    public PendingIntent createUndoPendingIntent(Context context, int rc) {

        final Intent undoIntent = new Intent(context, CaldetroForegroundService.class);
        undoIntent.putExtra("wl_notification_undo_pressed", true);
        undoIntent.putExtra("wl_from_button_press", true);

        PendingIntent undoPendingIntent = PendingIntent.getService(
                context,
                rc,
                undoIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return undoPendingIntent;
    }

    public PendingIntent createFeedbackIntent(Context context, int rc) {

        final Intent feedbackIntent = new Intent(context, CaldetroForegroundService.class);
        feedbackIntent.putExtra("wl_notification_feedback_button", true);
        feedbackIntent.putExtra("wl_from_button_press", true);

        PendingIntent feedbackPendingIntent = PendingIntent.getService(
                context,
                rc,
                feedbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        return feedbackPendingIntent;
    }

    public PendingIntent createViewEarningsPendingIntent(Context context) {

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        final PendingIntent pendingIntent;
        // The check uses the application context from ApiModule rather than the given context.
        // When the host package name matches, ignoring case, the caldetro-scheme link is used;
        // otherwise the https earnings page is used.
        if (ApiModule.INSTANCE.getProvider().provideApplicationContext().getPackageName().equalsIgnoreCase("me.caldetro.shareapp")) {
            // The host app handles the earnings screen through its own deep link
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("caldetro://sharelinks.example/earnings"));
            i.setData(Uri.parse("caldetro://sharelinks.example/earnings"));
            // The request code is fixed at 1 here. The two branches, and the other URI-based
            // intents, still stay separate because their data URIs differ.
            pendingIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://www.sharelinks.example/earnings"));
            pendingIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }


}
