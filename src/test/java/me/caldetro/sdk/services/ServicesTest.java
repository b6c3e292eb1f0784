package me.caldetro.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;

import me.caldetro.sdk.Caldetro;
import me.caldetro.sdk.Constants;
import me.caldetro.sdk.SimpleListener;
import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.models.NotificationData;
import me.wildfire.apiwrapper.ApiWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final int NOTIFICATION_ID = Integer.parseInt(new NotificationData().getNotificationId());

    private Application app;
    private Caldetro sdk;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.pointClients();
        ApiModule.INSTANCE.init(app);
        sdk = Caldetro.create();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification shown() {
        return shadowOf(notificationManager).getNotification(NOTIFICATION_ID);
    }

    /** Runs the service the way Android delivers the next startService call to it. */
    private ServiceController<CaldetroForegroundService> deliver(ServiceController<CaldetroForegroundService> controller) {
        Intent intent = shadowOf(app).getNextStartedService();
        return (controller == null ? Robolectric.buildService(CaldetroForegroundService.class, intent).create() : controller.withIntent(intent))
                .startCommand(0, 1);
    }

    private void copy(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private int actions() {
        return shown().actions == null ? 0 : shown().actions.length;
    }

    private void waitForPeek() throws InterruptedException {
        StandIn.waitFor(() -> actions() == 2);
    }

    @Test
    public void clipboardLinksBecomePeeksWithShareAndUndo() throws Exception {
        ApiWrapper.INSTANCE.createDevice();
        sdk.startClipboardMonitoringService();
        ServiceController<CaldetroForegroundService> service = deliver(null);
        // monitoring is off: the service runs with the empty notification and ignores copies
        assertEquals("", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        copy("https://www.shop.example/off");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, actions());

        sdk.enableClipboardMonitoring();
        sdk.startClipboardMonitoringService();
        deliver(service);
        Notification enabled = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("VIEW EARNINGS", enabled.actions[0].title.toString());
        enabled.actions[0].actionIntent.send();
        Intent earnings = shadowOf(app).getNextStartedActivity();
        assertEquals("caldetro://sharelinks.example/earnings", earnings.getDataString());
        assertEquals("me.caldetro.shareapp", app.getPackageManager().resolveActivity(earnings, 0).activityInfo.packageName);

        copy("https://www.shop.example/shoes");
        waitForPeek();
        Notification peek = shown();
        assertEquals("SHARE", peek.actions[0].title.toString());
        assertEquals("UNDO", peek.actions[1].title.toString());
        peek.actions[0].actionIntent.send();
        deliver(service);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(StandIn.server().baseUrl() + "/"));
        assertEquals(1, actions());

        copy("https://flatstore.example/bag");
        waitForPeek();
        Notification undoPeek = shown();
        undoPeek.actions[1].actionIntent.send();
        deliver(service);
        assertEquals("Link sharing is on", shown().extras.getString(Notification.EXTRA_TITLE));
        undoPeek.actions[0].actionIntent.send();
        deliver(service);
        assertNull(shadowOf(app).getNextStartedActivity());

        copy("https://euroshop.example/");
        waitForPeek();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, actions());
    }

    @Test
    public void packageUpdateRestartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CaldetroForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.WL_INT_STARTUP_PACKAGE_UPDATED, started.getIntExtra(Constants.KEY_WL_SERVICE_STARTUP_TYPE, -1));
        CaldetroForegroundService service = Robolectric.buildService(CaldetroForegroundService.class, started).create().startCommand(0, 1).get();
        assertEquals(NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void refreshedTokenIsStoredAndRegistered() throws Exception {
        // Firebase starts from the init provider of the app's manifest
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "me.caldetro.shareapp.firebaseinitprovider");
        // the token as firebase-iid keeps it once fetched (no Firebase server here)
        FirebaseInstanceId.getInstance();
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(me.caldetro.shareapp.caldetro.R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"fcm-token-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        boolean[] registered = new boolean[1];
        sdk.setEnv("prod", 2, new SimpleListener() {
            @Override
            public void onSuccess() {
                registered[0] = true;
            }

            @Override
            public void onFailure(ApiError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        StandIn.waitFor(() -> registered[0]);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        Intent tokenIntent = shadowOf(app).getNextStartedService();
        String token = tokenIntent.getStringExtra("wl_firebase_token");
        assertEquals("fcm-token-1", token);
        Robolectric.buildIntentService(TokenService.class, tokenIntent).create().handleIntent();
        assertEquals(token, sdk.getFcmToken());
        assertEquals(token, StandIn.server().xids(ApiWrapper.INSTANCE.getDevice().getDeviceToken()).getString("fcm"));
    }
}
