package me.caldetro.shareapp.caldetro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import me.caldetro.sdk.BuildConfig;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.shareapp.caldetro.onboarding.ReadyToEarnActivity;
import me.wildfire.apiwrapper.ApiWrapper;
import me.wildfire.mobilecashbackalert.ClientInfo;
import me.wildfire.mobilecashbackalert.MobileCashbackAlert;
import me.wildfire.mobilecashbackalert.NotificationData;

/**
 * The app's start: shows onboarding until it has been seen, then the web app, whose page talks to
 * WebAppInterface.
 */
public class MainActivity extends AppCompatActivity implements WebAppInterface.Listener {

    private SharedPrefsUtils prefs;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiModule.INSTANCE.init(getApplicationContext());
        MobileCashbackAlert.INSTANCE.init(this, new ClientInfo(getString(R.string.client_id),
                getString(R.string.client_secret), ApiWrapper.RuntimeEnvironment.prod, 24, 1.0,
                new NotificationData(), false));
        prefs = new SharedPrefsUtils(getSharedPreferences(SharedPrefsUtils.PREFS_NAME, MODE_PRIVATE));
        if (!prefs.isOnboarded()) {
            showOnboarding();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this, this), "Android");
        setContentView(webView);
        Uri link = getIntent().getData();
        webView.loadUrl(BuildConfig.baseWebUrl + (link != null && "caldetro".equals(link.getScheme()) ? BuildConfig.earnings : ""));
    }

    private void showOnboarding() {
        prefs.setOnboarded();
        startActivity(new Intent(this, ReadyToEarnActivity.class));
        finish();
    }

    @Override
    public void onSetEnv(String env) {
        webView.reload();
    }

    @Override
    public void startSettings() {
        MobileCashbackAlert.INSTANCE.requestSecurityDialog(this, MobileCashbackAlert.INSTANCE.getRESULT_ACCESSIBILITY());
    }

    @Override
    public void resetOnboardingFlags() {
        prefs.clearOnboardingFlags();
        showOnboarding();
    }
}
