package me.caldetro.sdk.api;

import android.content.Context;

import me.caldetro.sdk.utilities.SharedPrefsUtil;

/**
 * Holds what the SDK's parts share: the application context and the SDK's stored values. Both are
 * null until init() has run.
 */
public final class ApiModule {
  public static final ApiModule INSTANCE = new ApiModule();

  private Provider provider;
  private SharedPrefsUtil sharedPrefsUtil;

  private ApiModule() {
  }

  public void init(Context context) {
    Context applicationContext = context.getApplicationContext();
    provider = new Provider(applicationContext);
    sharedPrefsUtil = new SharedPrefsUtil(
        applicationContext.getSharedPreferences("caldetro_sdk", Context.MODE_PRIVATE));
  }

  public Provider getProvider() {
    return provider;
  }

  public SharedPrefsUtil getSharedPrefsUtil() {
    return sharedPrefsUtil;
  }

  public static final class Provider {
    private final Context applicationContext;

    Provider(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public Context provideApplicationContext() {
      return applicationContext;
    }
  }
}
