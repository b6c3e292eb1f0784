package me.caldetro.shareapp.caldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import me.caldetro.sdk.BuildConfig;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.shareapp.caldetro.onboarding.ReadyToEarnActivity;
import me.wildfire.apiwrapper.ApiWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.pointClients();
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Onboarding seen, the app started from its launcher. */
    private MainActivity started(Intent intent) {
        app.getSharedPreferences(SharedPrefsUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void onboardingThenTheWebAppOrItsEarningsPage() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent onboarding = shadowOf(app).getNextStartedActivity();
        assertEquals(ReadyToEarnActivity.class.getName(), onboarding.getComponent().getClassName());

        ReadyToEarnActivity ready = Robolectric.buildActivity(ReadyToEarnActivity.class, onboarding).setup().get();
        ready.findViewById(R.id.view_participating_container).performClick();
        Intent main = shadowOf(ready).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(BuildConfig.baseWebUrl, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());

        MainActivity earnings = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("caldetro://sharelinks.example/earnings"))).setup().get();
        assertEquals(BuildConfig.baseWebUrl + BuildConfig.earnings, shadowOf(webView(earnings)).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersThePage() throws Exception {
        MainActivity activity = started(new Intent(Intent.ACTION_MAIN));
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");

        JSONObject metadata = new JSONObject(bridge.getEnvironmentMetadata());
        assertEquals(ApiModule.INSTANCE.getSharedPrefsUtil().getUuid(), metadata.getString("uuid"));
        assertEquals("", metadata.getString("fcm_token"));

        bridge.setEnv("dev");
        StandIn.waitFor(() -> shadowOf(webView(activity)).getReloadInvocations() == 1);
        assertEquals(ApiWrapper.INSTANCE.getDevice().getDeviceToken(), bridge.getDeviceToken());
        ApiWrapper.INSTANCE.setSecret("wrong");
        bridge.setEnv("dev");
        StandIn.waitFor(() -> shadowOf(webView(activity)).getReloadInvocations() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("setEnv() failed"));

        bridge.openShareSheet("https://shop.example/x");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/x", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        bridge.openUrl("https://shop.example/y");
        assertEquals("https://shop.example/y", shadowOf(activity).getNextStartedActivity().getDataString());
        bridge.sendEmail("Hi", "<b>there</b>");
        Intent email = (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("there", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        bridge.sendEmail("Hi", null);
        email = (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        bridge.sendSMS("hello");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        bridge.showExample("https://shop.example/z");
        assertEquals("https://shop.example/z", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.copyToClipboard("copied text");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(bridge.showModal());
        assertFalse(bridge.showModal());
        assertFalse(bridge.isAccessibilityEnabled());
        bridge.navigateToSettings();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        bridge.resetOnboardingFlags();
        assertEquals("resetOnboardingFlags()", ShadowToast.getTextOfLatestToast());
        assertEquals(ReadyToEarnActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // the modal flag was cleared with the others
        assertTrue(new SharedPrefsUtils(app.getSharedPreferences(SharedPrefsUtils.PREFS_NAME, Context.MODE_PRIVATE)).showModal());
    }
}
