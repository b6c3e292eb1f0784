package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import me.caldetro.shareapp.caldetro.R;
import me.caldetro.shareapp.caldetro.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share app's host here (Robolectric stands in for the device): starts the app through its
 * launcher intent with the clients pointed at the vendor API stand-in, taps through onboarding,
 * lets the page's bridge run as the page would call it, and prints what the app shows and does.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("app shows   " + type.getSimpleName());
        return activity;
    }

    @Test
    public void launch() throws Exception {
        StandIn.pointClients();
        System.out.println("stand-in    " + StandIn.server().baseUrl());
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity onboarding = start(shadowOf(app).getNextStartedActivity());
        onboarding.findViewById(R.id.view_participating_container).performClick();
        Activity main = start(shadowOf(onboarding).getNextStartedActivity());

        WebView webView = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page loads  " + shadowOf(webView).getLastLoadedUrl());
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        System.out.println("bridge      getEnvironmentMetadata() = " + bridge.getEnvironmentMetadata());
        bridge.setEnv("prod");
        StandIn.waitFor(() -> shadowOf(webView).getReloadInvocations() > 0);
        System.out.println("bridge      setEnv(\"prod\"): device registered, page reloaded");
        System.out.println("bridge      getDeviceToken() = " + bridge.getDeviceToken());
        bridge.openShareSheet("https://www.shop.example/shoes");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        System.out.println("app starts  " + chooser.getAction() + " with "
                + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
