package me.wildfire.mobilecashbackalert

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Watches the browser's address bar. A URL of an eligible merchant that is not yet affiliated is
 * sent as the local broadcast "intentKey", which MobileCashbackAlert turns into a notification.
 */
class WfAccessibilityService : AccessibilityService() {
    companion object {
        val TAG: String = WfAccessibilityService::class.java.simpleName
    }

    private var concepts: Map<String, Concept> = HashMap()

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences(Constants.shared_pref_file, Context.MODE_PRIVATE)
        // init() stores the client id; without it there is nothing to download yet.
        val clientId = prefs.getString("clientId", null) ?: return
        val verbose = prefs.getBoolean("verbose", false)
        MobileCashbackAlert.api.downloadConcepts(applicationContext, verbose, prefs, clientId, object : Api.Listener {
            override fun onData(map: HashMap<String, Concept>) {
                concepts = map
            }

            override fun onError(error: String) {
                Log.d(TAG, "eligible domains not loaded: $error")
            }
        })
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val prefs = getSharedPreferences(Constants.shared_pref_file, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(Constants.key_url_processing, true)) {
            return
        }
        val verbose = prefs.getBoolean("verbose", false)
        // Chromium-based browsers show the address in a view with the id url_bar.
        val url = findUrl(event.source, "${event.packageName}:id/url_bar") ?: return
        val concept = MobileCashbackAlert.api.getMatchingConcept(verbose, url, concepts) ?: return
        if (MobileCashbackAlert.api.isAffiliated(verbose, url, concept)) {
            return
        }
        val intent = Intent("intentKey")
        intent.putExtra("concept", concept)
        intent.putExtra("candidate", url)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun findUrl(node: AccessibilityNodeInfo?, urlBarId: String): String? {
        if (node == null) {
            return null
        }
        if (node.viewIdResourceName == urlBarId) {
            return node.text?.toString()
        }
        for (i in 0 until node.childCount) {
            findUrl(node.getChild(i), urlBarId)?.let { return it }
        }
        return null
    }

    override fun onInterrupt() {
    }
}
