package me.caldetro.sdk.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;

import me.caldetro.sdk.Caldetro;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.models.NotificationData;
import me.caldetro.sdk.models.Vanity;

/**
 * Clipboard monitoring: runs in the foreground, turns a copied link into a vanity link and offers
 * it in a peek notification, and acts on the buttons of NotificationHelper's notifications.
 */
public class CaldetroForegroundService extends Service implements NotificationHelper.Listener {
    public static final String TAG = "CaldetroForegroundService";

    private NotificationHelper notificationHelper;
    private ClipboardManager clipboardManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = this::onClipChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        ApiModule.INSTANCE.init(getApplicationContext());
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent start = intent != null ? intent : new Intent();
        if (notificationHelper == null) {
            NotificationData data = start.hasExtra("caldetro_notification_data")
                    ? (NotificationData) start.getSerializableExtra("caldetro_notification_data")
                    : new NotificationData();
            notificationHelper = new NotificationHelper(data,
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE), getResources(),
                    ApiModule.INSTANCE, this);
        }
        if (start.getBooleanExtra("wl_notification_preview_pressed", false)) {
            notificationHelper.showShareData();
        } else if (start.getBooleanExtra("wl_notification_undo_pressed", false)) {
            notificationHelper.removePeek();
        } else {
            if (start.getBooleanExtra("key_enable_from_non_persistent_notification", false)) {
                ApiModule.INSTANCE.getSharedPrefsUtil().setClipboardMonitoringEnabled(true);
            }
            startForeground(notificationHelper.getNotificationId(),
                    ApiModule.INSTANCE.getSharedPrefsUtil().isClipboardMonitoringEnabled()
                            ? notificationHelper.wlEnabledByUser(start)
                            : notificationHelper.empty());
        }
        return START_STICKY;
    }

    private void onClipChanged() {
        if (!ApiModule.INSTANCE.getSharedPrefsUtil().isClipboardMonitoringEnabled()) {
            return;
        }
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return;
        }
        final String text = clip.getItemAt(0).getText().toString().trim();
        if (!text.startsWith("http") || !Patterns.WEB_URL.matcher(text).matches()) {
            return;
        }
        new Thread(() -> {
            try {
                final Vanity vanity = Caldetro.create().createVanityUrl(text, null);
                mainHandler.post(() -> notificationHelper.showPeekNotification(vanity.getVanityUrl()));
            } catch (Exception e) {
                Log.d(TAG, "no vanity link for the copied link: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public void onPreviewSelected(@NonNull String previewData) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, previewData);
        Intent chooser = Intent.createChooser(sendIntent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
        notificationHelper.removePeek();
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
