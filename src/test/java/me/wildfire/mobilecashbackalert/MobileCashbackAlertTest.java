package me.wildfire.mobilecashbackalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.wildfire.apiwrapper.ApiWrapper;
import me.wildfire.apiwrapper.ApiWrapperException;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MobileCashbackAlertTest {
    private Application app;
    private SharedPreferences prefs;
    private final List<HashMap<String, Concept>> loaded = new ArrayList<>();
    private final Api.Listener listener = new Api.Listener() {
        @Override
        public void onData(HashMap<String, Concept> map) {
            loaded.add(map);
        }

        @Override
        public void onError(String error) {
            throw new AssertionError(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.pointClients();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mobilecashbackalert", Context.MODE_PRIVATE);
        MobileCashbackAlert.INSTANCE.setApi(new Api());
    }

    private ClientInfo init(double userSplit, boolean disableShare) throws Exception {
        NotificationData data = new NotificationData();
        data.setDisableShare(disableShare);
        ClientInfo info = new ClientInfo(StandIn.APP_ID, StandIn.SECRET, ApiWrapper.RuntimeEnvironment.prod, 24, userSplit, data, false);
        MobileCashbackAlert.INSTANCE.init(app, info);
        // init sets the real host; the stand-in's address is the run's setting
        ApiWrapper.INSTANCE.getApi().setBaseUrl(StandIn.server().baseUrl());
        return info;
    }

    private static AccessibilityEvent browserEvent(String url) {
        AccessibilityNodeInfo urlBar = AccessibilityNodeInfo.obtain();
        urlBar.setViewIdResourceName("com.android.chrome:id/url_bar");
        urlBar.setText(url);
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        shadowOf(root).addChild(urlBar);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName("com.android.chrome");
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        return event;
    }

    private Notification cashbackNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(new NotificationData().getNotificationId());
    }

    /** Starts the service as Android would and browses to url until the notification is up. */
    private Notification browse(String url) throws Exception {
        WfAccessibilityService service = Robolectric.setupService(WfAccessibilityService.class);
        StandIn.waitFor(() -> {
            service.onAccessibilityEvent(browserEvent(url));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return cashbackNotification() != null;
        });
        return cashbackNotification();
    }

    @Test
    public void initStoresTheConfigAndBootRestoresIt() throws Exception {
        assertThrowsInvalid(() -> init(1.5, false));
        init(0.5, false);
        assertEquals(StandIn.APP_ID, prefs.getString("clientId", null));
        assertTrue(prefs.getString("clientInfo", "").contains("\"userSplit\":0.5"));
        // a config without a small icon is restored too
        NotificationData noIcon = new NotificationData();
        noIcon.setSmallIcon(null);
        MobileCashbackAlert.INSTANCE.init(app, new ClientInfo(StandIn.APP_ID, StandIn.SECRET, ApiWrapper.RuntimeEnvironment.prod, 24, 0.5, noIcon, false));

        ApiWrapper.INSTANCE.setApi(new me.wildfire.apiwrapper.Api());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(StandIn.APP_ID, ApiWrapper.INSTANCE.getApi().getAppId());
        assertEquals(StandIn.SECRET, ApiWrapper.INSTANCE.getApi().getSecret());
    }

    private static void assertThrowsInvalid(ThrowingRunnable runnable) throws Exception {
        try {
            runnable.run();
            throw new AssertionError("accepted");
        } catch (InvalidParameterException expected) {
            assertTrue(expected.getMessage().contains("1.5"));
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void downloadConceptsCachesAndReloadsWithinTheRefreshRate() throws Exception {
        init(1.0, false);
        Api api = MobileCashbackAlert.INSTANCE.getApi();
        api.downloadConcepts(app, false, prefs, StandIn.APP_ID, listener);
        StandIn.waitFor(() -> loaded.size() == 1);
        // the entry without a rate is dropped; the device was registered first
        assertEquals(3, loaded.get(0).size());
        assertTrue(prefs.getString("device", "").contains("DeviceToken"));
        assertTrue(prefs.getLong("key_last_concept_download", 0) > 0);

        // within the refresh rate the cache answers, even for a client the server doesn't know
        api.downloadConcepts(app, false, prefs, "unknown-client", listener);
        StandIn.waitFor(() -> loaded.size() == 2);
        assertEquals(loaded.get(0).keySet(), loaded.get(1).keySet());

        // a failed download falls back to the cached domains
        api.getConcepts(false, "unknown-client", prefs, listener);
        StandIn.waitFor(() -> loaded.size() == 3);
        assertEquals(3, loaded.get(2).size());
        // and so does a failed refresh
        api.getDomainsAsync(app, false, prefs, "unknown-client", listener);
        StandIn.waitFor(() -> loaded.size() == 4);
        assertEquals(3, loaded.get(3).size());
        // a connection that can't be made is an ApiWrapperException too
        try {
            new Get(false, ApiWrapper.INSTANCE.getApi()).get(false, "https://localhost:1/data", new HashMap<>());
            throw new AssertionError("connected");
        } catch (Exception e) {
            assertTrue(e instanceof ApiWrapperException);
        }
    }

    @Test
    public void merchantMatchingAndCommissionWording() throws Exception {
        Api api = new Api();
        assertEquals(List.of("www.shop.example", "shop.example"), api.getDomains("https://www.shop.example/a?b=1"));
        assertEquals(List.of("shop.example"), api.getDomains("shop.example"));

        Rate percent = new Rate("PERCENTAGE", "5", null);
        Merchant merchant = new Merchant(11, "Example Shop", percent, null, new Rate("PERCENTAGE", "8.5", null));
        Concept concept = new Concept(101, "shop.example", merchant);
        assertEquals(concept, api.getMatchingConcept(false, "https://www.shop.example/x", Collections.singletonMap("shop.example", concept)));
        assertNull(api.getMatchingConcept(false, "https://other.example/x", Collections.singletonMap("shop.example", concept)));

        assertFalse(api.isAffiliated(false, "https://shop.example/?afsrc=true", concept));
        assertTrue(api.isAffiliated(false, "https://shop.example/?afsrc=1", concept));
        Concept other = new Concept(102, "b.example", merchant);
        assertTrue(api.isAffiliated(false, "https://b.example/?foid=", other));
        assertTrue(new Api().isAffiliated(false, "https://b.example/?affsource=1", other));

        ClientInfo half = new ClientInfo("c", "s", ApiWrapper.RuntimeEnvironment.prod, 24, 0.5, new NotificationData(), false);
        ClientInfo whole = new ClientInfo("c", "s", ApiWrapper.RuntimeEnvironment.prod, 24, 1.0, new NotificationData(), false);
        assertEquals("5%", api.buildCommissionString(percent, whole));
        assertEquals("2.5%", api.buildCommissionString(percent, half));
        assertEquals("$5", api.buildCommissionString(new Rate("FLAT", "10", "USD"), half));
        assertEquals("$2.50", api.buildCommissionString(new Rate("FLAT", "2.5", "USD"), whole));
        assertEquals("€4", api.buildCommissionString(new Rate("FLAT", "4", "EUR"), whole));
        assertEquals("£4", api.buildCommissionString(new Rate("FLAT", "4", "GBP"), whole));

        kotlin.Pair<String, String> title = api.getNotificationTitle(concept, half);
        assertEquals("Example Shop is eligible for cashback", title.getFirst());
        assertEquals("Tap to earn up to 4.25%", title.getSecond());

        // a rate whose kind and amount are JSON null counts as no rate
        HashMap<String, Concept> built = new HashMap<>();
        api.buildConcepts(prefs, new JSONArray("[{\"ID\":105,\"Domain\":\"null.example\",\"Merchant\":{\"ID\":15,\"Name\":\"Null Shop\","
                + "\"DefaultRate\":{\"Kind\":\"PERCENTAGE\",\"Amount\":\"3\"},\"MaxRate\":{\"Kind\":null,\"Amount\":null}}}]"), false, built, false);
        assertNull(built.get("null.example").getMerchant().getMaxRate());
    }

    @Test
    public void browsingAnEligibleMerchantPostsTheNotification() throws Exception {
        init(0.5, false);
        Notification notification = browse("https://www.shop.example/shoes");
        assertEquals("Example Shop is eligible for cashback", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to earn up to 4.25%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SHARE + EARN", notification.actions[0].title.toString());
        assertEquals("ACTIVATE CASHBACK", notification.actions[1].title.toString());

        // without a configured small icon the notification still gets one
        init(0.5, true).getNotificationData().setSmallIcon(null);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        notification = browse("https://www.shop.example/shoes");
        assertNotNull(notification.getSmallIcon());
        assertEquals(1, notification.actions.length);
        assertEquals("ACTIVATE CASHBACK", notification.actions[0].title.toString());
    }

    @Test
    public void noBroadcastWhileProcessingIsOffOrTheUrlIsAffiliated() throws Exception {
        init(0.5, false);
        List<Intent> broadcasts = new ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, new android.content.IntentFilter("intentKey"));
        WfAccessibilityService service = Robolectric.setupService(WfAccessibilityService.class);
        StandIn.waitFor(() -> prefs.getBoolean("key_has_eligible_domains", false));
        StandIn.waitFor(() -> {
            service.onAccessibilityEvent(browserEvent("https://flatstore.example/?afsrc=1"));
            MobileCashbackAlert.INSTANCE.disableUrlProcessing();
            service.onAccessibilityEvent(browserEvent("https://shop.example/"));
            MobileCashbackAlert.INSTANCE.enableUrlProcessing();
            service.onAccessibilityEvent(browserEvent("https://euroshop.example/"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return !broadcasts.isEmpty();
        });
        for (Intent broadcast : broadcasts) {
            assertEquals("https://euroshop.example/", broadcast.getStringExtra("candidate"));
        }
    }

    @Test
    public void shareAndActivateUseTheVanityLinkWithParams() throws Exception {
        init(0.5, false);
        List<String> eligible = new ArrayList<>();
        MobileCashbackAlert.INSTANCE.eligibleMerchant((concept, urls) -> eligible.add(concept.getDomain() + " " + urls.getShareUrl()));
        MobileCashbackAlert.INSTANCE.addParamsToVanity((type, concept) -> new HashMap<>(Collections.singletonMap("src", type.name())));
        Notification notification = browse("https://www.shop.example/shoes");

        notification.actions[0].actionIntent.send();
        StandIn.waitFor(() -> !eligible.isEmpty());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String vanity = eligible.get(0).substring("shop.example ".length());
        assertTrue(vanity.startsWith(StandIn.server().baseUrl() + "/"));
        assertEquals(vanity + "?src=share", shared);

        notification.actions[1].actionIntent.send();
        StandIn.waitFor(() -> eligible.size() == 2);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.android.chrome", browser.getPackage());
        assertEquals(eligible.get(1).substring("shop.example ".length()) + "?src=share", browser.getDataString());
        assertEquals("Cashback Activated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accessibilityPermissionCheckAndRequest() {
        assertFalse(MobileCashbackAlert.INSTANCE.isAccessiblilityEnabled(app));
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app.getPackageName();
        resolveInfo.serviceInfo.name = WfAccessibilityService.class.getName();
        ReflectionHelpers.setField(info, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
        assertTrue(MobileCashbackAlert.INSTANCE.isAccessiblilityEnabled(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileCashbackAlert.INSTANCE.requestSecurityDialog(activity, MobileCashbackAlert.INSTANCE.getRESULT_ACCESSIBILITY());
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertEquals(76, request.requestCode);
    }
}
