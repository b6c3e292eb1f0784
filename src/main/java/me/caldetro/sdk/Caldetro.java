package me.caldetro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import me.caldetro.sdk.api.ApiError;
import me.caldetro.sdk.api.ApiModule;
import me.caldetro.sdk.api.models.BaseListener;
import me.caldetro.sdk.models.Commission;
import me.caldetro.sdk.models.Merchant;
import me.caldetro.sdk.models.Vanity;
import me.caldetro.sdk.services.CaldetroForegroundService;
import me.caldetro.sdk.utilities.SharedPrefsUtil;
import me.wildfire.apiwrapper.ApiWrapper;
import me.wildfire.apiwrapper.ApiWrapperException;
import me.wildfire.apiwrapper.Post;
import me.wildfire.mobilecashbackalert.Get;
import me.wildfire.mobilecashbackalert.MobileCashbackAlert;

/**
 * The SDK's implementation of Api. Requests are signed by ApiWrapper's Api, so the host sets the
 * app id and secret there; ApiModule must be set up before any call. Network calls run on a worker
 * thread and report to their listener on the main thread.
 */
public class Caldetro implements Api {
  public static final String VANITY_PATH = "/v2/vanity";
  public static final String MERCHANT_PATH = "/v2/merchant";
  public static final String COMMISSION_PATH = "/v2/device/commission";

  /**
   * The API host of each environment; a run or test may point them at another server.
   */
  public static String prodUrl = BuildConfig.prod;
  public static String devUrl = BuildConfig.dev;

  private static boolean dev = "dev".equals(BuildConfig.defaultServerFlavor);

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static Caldetro create() {
    return new Caldetro();
  }

  private static String baseUrl() {
    return dev ? devUrl : prodUrl;
  }

  private static SharedPrefsUtil prefs() {
    return ApiModule.INSTANCE.getSharedPrefsUtil();
  }

  /**
   * A signed GET of the SDK's API whose answer is a JSON array.
   */
  private static JSONArray getArray(String path, HashMap<String, String> params) throws Exception {
    return new JSONArray(new Get(false, ApiWrapper.INSTANCE.getApi()).get(true, baseUrl() + path, params));
  }

  private interface Work<T> {
    T run() throws Exception;
  }

  /**
   * Runs work on a worker thread and hands its result, or its failure as an ApiError, to the main
   * thread.
   */
  private <T> void inBackground(final Work<T> work, final Consumer<T> onSuccess, final BaseListener listener) {
    new Thread(() -> {
      try {
        final T result = work.run();
        mainHandler.post(() -> onSuccess.accept(result));
      } catch (Exception e) {
        int status = e instanceof ApiWrapperException ? ((ApiWrapperException) e).getStatusCode() : ApiWrapperException.UNKKNOWN;
        mainHandler.post(() -> listener.onFailure(new ApiError(status, e.getMessage())));
      }
    }).start();
  }

  /**
   * Switches ApiWrapper and the SDK to "dev" or "prod", then registers the device there and
   * stores its token as the device and sender token.
   */
  public void setEnv(String env, int level, final SimpleListener listener) {
    dev = "dev".equals(env);
    ApiWrapper.INSTANCE
        .setRuntimeEnvironment(dev ? ApiWrapper.RuntimeEnvironment.dev : ApiWrapper.RuntimeEnvironment.prod)
        .setLogLevel(level);
    ApiWrapper.INSTANCE.getApi().setBaseUrl(baseUrl());
    inBackground(() -> {
      ApiWrapper.INSTANCE.createDevice();
      String token = ApiWrapper.INSTANCE.getDevice().getDeviceToken();
      prefs().setDeviceToken(token);
      prefs().setSenderToken(token);
      return token;
    }, token -> listener.onSuccess(), listener);
  }

  public String getUuid() {
    return prefs().getUuid();
  }

  public String getFcmToken() {
    return prefs().getFcmToken();
  }

  @Override
  public void stopMonitoring() {
    disableClipboardMonitoring();
    MobileCashbackAlert.INSTANCE.disableUrlProcessing();
    Context context = ApiModule.INSTANCE.getProvider().provideApplicationContext();
    context.stopService(new Intent(context, CaldetroForegroundService.class));
  }

  @Override
  public String getVanityBaseUrl() {
    return BuildConfig.vanityBaseUrl;
  }

  @Override
  public void getMerchants(final List<Long> ids, final MerchantListener listener) {
    inBackground(() -> {
      HashMap<String, String> params = new HashMap<>();
      params.put("ids", TextUtils.join(",", ids));
      JSONArray json = getArray(MERCHANT_PATH, params);
      List<Merchant> merchants = new ArrayList<>();
      for (int i = 0; i < json.length(); i++) {
        JSONObject m = json.getJSONObject(i);
        merchants.add(new Merchant(m.getLong("ID"), m.getString("Name"), m.getString("Domain")));
      }
      return merchants;
    }, listener::onSuccess, listener::onFailure);
  }

  @Override
  public void getCommissionStatsDetails(final CommissionStatDetailsListener listener) {
    inBackground(() -> {
      JSONArray json = getArray(COMMISSION_PATH, new HashMap<>());
      List<Commission> commissions = new ArrayList<>();
      for (int i = 0; i < json.length(); i++) {
        JSONObject c = json.getJSONObject(i);
        commissions.add(new Commission(c.getString("ID"), c.getString("MerchantName"),
            c.getString("Amount"), c.getString("Status")));
      }
      return commissions;
    }, listener::onSuccess, listener::onFailure);
  }

  @Override
  public void enableClipboardMonitoring() {
    prefs().setClipboardMonitoringEnabled(true);
  }

  @Override
  public void disableClipboardMonitoring() {
    prefs().setClipboardMonitoringEnabled(false);
  }

  @Override
  public boolean isClipboardMonitoringEnabled() {
    return prefs().isClipboardMonitoringEnabled();
  }

  @Override
  public void startInputMonitor() throws Exception {
    MobileCashbackAlert.INSTANCE.enableUrlProcessing();
  }

  @Override
  public void startClipboardMonitoringService() throws Exception {
    Context context = ApiModule.INSTANCE.getProvider().provideApplicationContext();
    Intent intent = new Intent(context, CaldetroForegroundService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public void createVanityUrl(final String url, final String desiredVanity, final VanityListener listener) {
    inBackground(() -> createVanityUrl(url, desiredVanity), listener::onSuccess, listener);
  }

  /**
   * Asks for desiredVanity as the short code when one is given; the API refuses a taken one.
   */
  @Override
  public Vanity createVanityUrl(String url, String desiredVanity) throws Exception {
    JSONObject body = new JSONObject().put("URL", url);
    if (!TextUtils.isEmpty(desiredVanity)) {
      body.put("Vanity", desiredVanity);
    }
    JSONObject json = new JSONObject(
        new Post(ApiWrapper.INSTANCE.getApi()).post(baseUrl() + VANITY_PATH, body.toString()));
    return new Vanity(json.getString("OriginalURL"), json.getString("VanityURL"));
  }
}
