/*
 * Exposes native Android actions to JavaScript running in a WebView. Each @JavascriptInterface
 * method is callable from the page and either returns a value directly or starts an Intent through
 * the stored Context. Device and environment data come from a Caldetro SDK instance created in the
 * constructor. Settings navigation, environment changes and onboarding resets are handed to the
 * host through the Listener. All fields are final and set once in the constructor, so every bridge
 * call uses the same SDK, preferences and listener.
 */
package me.caldetro.shareapp.caldetro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.wildfire.mobilecashbackalert.MobileCashbackAlert;
import me.caldetro.sdk.SimpleListener;
import me.caldetro.sdk.Caldetro;
import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.ApiModule;

/**
 * Bridge exposed to the web page's JavaScript.
 */
public class WebAppInterface {

    /**
     * Callbacks the host implements. The bridge forwards page requests to them and does no other
     * work for these actions.
     */
    public interface Listener {

        void onSetEnv(String env);
        void startSettings();
        void resetOnboardingFlags();
    }

    private final Context context;
    private final Caldetro sdk;
    private final Listener listener;
    private final ToastExt toastExt;
    private final SharedPrefsUtils prefs;

    /**
     * Creates its own SDK handle and wraps the private preferences file named by
     * SharedPrefsUtils.PREFS_NAME. The context must stay usable while the page can call the
     * bridge, because every Intent and system service goes through it.
     */
    WebAppInterface(Context ctx, Listener listener) {
        this.context = ctx;
        sdk = Caldetro.create();
        this.listener = listener;
        this.toastExt = new ToastExt(context);
        this.prefs = new SharedPrefsUtils(context.getSharedPreferences(SharedPrefsUtils.PREFS_NAME, Context.MODE_PRIVATE));
    }

    @JavascriptInterface
    public void resetOnboardingFlags() {
        // Shows a short toast naming the call before forwarding it, so the reset is visible on the
        // device.
        this.toastExt.show("resetOnboardingFlags()", Toast.LENGTH_SHORT);
        this.listener.resetOnboardingFlags();
    }

    @JavascriptInterface
    public void openShareSheet(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(sendIntent, "Share URL"));
    }

    @JavascriptInterface
    public String getEnvironment() {
        return "android";
    }

    @JavascriptInterface
    public String getEnvironmentMetadata() {


        // Missing SDK values are turned into empty strings below, so those JSON fields read as
        // empty rather than containing the word null.
        String uuid = sdk.getUuid();
        String fcmToken = sdk.getFcmToken();

        if (uuid == null) {
            uuid = "";
        }

        if (fcmToken == null) {
            fcmToken = "";
        }

        // Builds the JSON by string concatenation around fixed app fields. For example, SDK level
        // 33 yields "os":"android 33".
        return "{\"app_version\":\"1.0.1.5\"," +
                "\"bundle_id\":\"me.wildlink.share\"," +
                "\"native_bridge_version\":\"1.0\"," +
                "\"device_model\":\"" + Build.MODEL + "\"," +
                "\"os\":\"android " + Build.VERSION.SDK_INT + "\"," +
                "\"fcm_token\":\"" + fcmToken + "\"," +
                "\"uuid\":\"" + uuid + "\"" +
                "}";

    }


    @JavascriptInterface
    public void setEnv(final String env) {
        // The listener gets the new env whether the SDK call succeeds or fails; a failure only
        // adds a toast with the error message. The result comes through the callback, which may
        // run after this method has returned to JavaScript.
        sdk.setEnv(env, 2, new SimpleListener() {
            @Override
            public void onSuccess() {
                listener.onSetEnv(env);
            }

            @Override
            public void onFailure(ApiError apiError) {
                toastExt.show("setEnv() failed " + apiError.getMessage(), Toast.LENGTH_SHORT);
                listener.onSetEnv(env);
            }
        });
    }

    @JavascriptInterface
    public String getDeviceToken(){
        // Reads the token from the SDK's ApiModule preferences, not from this class's prefs field.
        return ApiModule.INSTANCE.getSharedPrefsUtil().getDeviceToken();
    }

    @JavascriptInterface
    public void openUrl(@NonNull String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(url));
        context.startActivity(myIntent);
    }

    @JavascriptInterface
    public void copyToClipboard(@NonNull String msg) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only the clip description; the copied text is msg.
        ClipData clip = ClipData.newPlainText("simple text", msg);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void sendEmail(@NonNull String subject, @Nullable String message) {

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setAction(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email. The recipient, CC
        // and BCC extras are left empty for the user to fill in.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        email.putExtra(Intent.EXTRA_CC, "");
        email.putExtra(Intent.EXTRA_BCC, "");
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null message becomes an empty body. Otherwise the text is parsed as HTML, so tags show
        // up as styled text rather than literally.
        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message == null ? "" : message));

        context.startActivity(Intent.createChooser(email, "Send Email Using: "));
    }

    @JavascriptInterface
    public void sendSMS(@NonNull String msg) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The bare sms: URI sets no recipient; the body is prefilled through the sms_body extra.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", msg);
        context.startActivity(sendIntent);
    }

    @JavascriptInterface
    public void showExample(@NonNull String link) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(browserIntent);
    }

    @JavascriptInterface
    public void showExample() {

    }

    @JavascriptInterface
    public boolean showModal() {
        // Delegates to the preference helper, so the answer reflects whatever flag it stores.
        return prefs.showModal();
    }

    @JavascriptInterface
    public void navigateToSettings() {
        // The host decides how settings are opened.
        this.listener.startSettings();
    }

    @JavascriptInterface
    public boolean isAccessibilityEnabled() {
        boolean isAccessibilityEnabled = MobileCashbackAlert.INSTANCE.isAccessiblilityEnabled(context);
        if(isAccessibilityEnabled) {
            MobileCashbackAlert.INSTANCE.isAccessiblilityEnabled(context);
        }
        return isAccessibilityEnabled;
    }
}
