package me.caldetro.sdk.services;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import me.caldetro.sdk.api.ApiModule;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Called if InstanceID token is updated. Forwards the new token to the
     * TokenService when a sender token is already stored.
     */
    @Override
    public void onTokenRefresh() {
        // Shared preferences may not be set up yet when the token refreshes; in that case nothing
        // is forwarded.
        if (ApiModule.INSTANCE.getSharedPrefsUtil() == null) return;

        // A refreshed token is forwarded only once a non-empty sender token is stored; a null or
        // empty one drops the refresh.
        if (ApiModule.INSTANCE.getSharedPrefsUtil().getSenderToken() == null ||
                ApiModule.INSTANCE.getSharedPrefsUtil().getSenderToken().length() == 0)
            return;


        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Intent serviceIntent = new Intent(this, TokenService.class);
        serviceIntent.putExtra("wl_firebase_token", refreshedToken);
        startService(serviceIntent);
    }
}
