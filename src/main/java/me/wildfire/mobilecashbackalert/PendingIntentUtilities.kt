/*
 * Fetches the running package's launch Intent from PackageManager.
 */
package me.wildfire.mobilecashbackalert

import android.content.Context
import android.content.Intent

class PendingIntentUtilities {
    /**
     * Returns null when the package has no launcher activity, and getAppPendingIntent passes that
     * null through.
     */
    private fun getApplicationIntent(applicationContext: Context): Intent? {
        return applicationContext.packageManager.getLaunchIntentForPackage(
            applicationContext.packageName
        )
    }
    fun getAppPendingIntent(applicationContext: Context): Intent? {
        return getApplicationIntent(
            applicationContext
        )
    }
}
