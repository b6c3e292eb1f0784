package me.caldetro.sdk.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import me.caldetro.sdk.api.ApiModule;
import me.wildfire.apiwrapper.ApiWrapper;

/**
 * Stores a refreshed Firebase token and registers it for the device with the API, off the main
 * thread.
 */
public class TokenService extends IntentService {
    public static final String TAG = "TokenService";

    public TokenService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = intent.getStringExtra("wl_firebase_token");
        ApiModule.INSTANCE.init(getApplicationContext());
        ApiModule.INSTANCE.getSharedPrefsUtil().setFcmToken(token);
        try {
            ApiWrapper.INSTANCE.setDeviceXid("fcm", token);
        } catch (Exception e) {
            Log.d(TAG, "token not registered: " + e.getMessage());
        }
    }
}
