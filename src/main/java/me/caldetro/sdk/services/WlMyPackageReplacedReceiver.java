/*
 * Restarts CaldetroForegroundService when this app's package has been replaced. The start intent
 * is tagged with the package-updated startup type, and any failure to start is swallowed.
 */
package me.caldetro.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import me.caldetro.sdk.Constants;

/**
 * Receiver to handle re-installations/updates
 */
public class WlMyPackageReplacedReceiver extends BroadcastReceiver {

    public static final String TAG = "WlMyPackageReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            //start caldetro service as foreground service if its android O
            try {
                // The application context is used, so the start does not depend on this receiver's
                // short-lived context.
                Intent serviceIntent = new Intent(context.getApplicationContext(), CaldetroForegroundService.class);
                serviceIntent.putExtra(Constants.KEY_WL_SERVICE_STARTUP_TYPE, Constants.WL_INT_STARTUP_PACKAGE_UPDATED);
                // From O on, startForegroundService requires the service to call startForeground
                // soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //start as a foreground service
                    context.getApplicationContext().startForegroundService(serviceIntent);
                } else {
                    context.getApplicationContext().startService(serviceIntent);
                }
            } catch (Exception e) {
            }
        }
    }
}
