/*
 * Rebuilds the client configuration saved as a JSON string in shared preferences and starts
 * MobileCashbackAlert with it. The string is parsed into NotificationData, then ClientInfo, which
 * init receives together with the application context. If no string was saved, nothing starts. A
 * missing key, a wrong type or an unknown environment name throws before init runs; the outer
 * catch only logs the message.
 */
package me.wildfire.mobilecashbackalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import me.wildfire.apiwrapper.ApiWrapper

import org.json.JSONObject

class BootBroadcastReceiver : BroadcastReceiver() {
    companion object{
      var TAG:String = BootBroadcastReceiver::class.java.simpleName
    }
    override fun onReceive(context: Context, intent: Intent) {
		    try {

          // The action is only logged, never checked, so any broadcast delivered here runs the
          // same init.
          val action = intent.action
          val sharedPref = context.getSharedPreferences("mobilecashbackalert", Context.MODE_PRIVATE)
          Log.d(TAG, "onReceive() action="+ action)
          // With no saved clientInfo string, the receiver does nothing beyond logging the action.
          val clientInfoString = sharedPref.getString("clientInfo",null)
          if(clientInfoString != null) {
            val clientInfoJSON = JSONObject(clientInfoString)
            val configClientId = clientInfoJSON.getString("clientId")
            val configClientSecret = clientInfoJSON.getString("clientSecret")
            // getInt, getDouble and getBoolean throw JSONException on a missing or non-convertible
            // value.
            val refreshRateHours = clientInfoJSON.getInt("refreshRateHours")
            val runtimeEnvironmentStr = clientInfoJSON.getString("runtimeEnvironment")
            val userSplit = clientInfoJSON.getDouble("userSplit")
            val verbose = clientInfoJSON.getBoolean("verbose")
            val notificationDataJson = clientInfoJSON.getJSONObject("notificationData")

            val channelDescription = notificationDataJson.getString("channelDescription")
            val channelId = notificationDataJson.getString("channelId")
            val channelName = notificationDataJson.getString("channelName")
            // An icon left null in the config was not saved, and stays null.
            val largeIcon = if (notificationDataJson.has("largeIcon")) notificationDataJson.getInt("largeIcon") else null
            val largeViewLine1Text = notificationDataJson.getString("largeViewLine1Text")
            val notificationId = notificationDataJson.getInt("notificationId")
            val smallIcon = if (notificationDataJson.has("smallIcon")) notificationDataJson.getInt("smallIcon") else null
            val titleText = notificationDataJson.getString("titleText")

            // valueOf throws IllegalArgumentException when the saved name matches no
            // RuntimeEnvironment constant.
            val runtimeEnvironment = ApiWrapper.RuntimeEnvironment.valueOf(runtimeEnvironmentStr)

            val notificationData = NotificationData(channelId, titleText, largeViewLine1Text, channelDescription, channelName, notificationId, largeIcon, smallIcon)
            val clientInfo = ClientInfo(configClientId, configClientSecret, runtimeEnvironment, refreshRateHours, userSplit, notificationData, verbose)

            Log.d(TAG, "boot complete")
            // The application context is passed so that init holds a context that outlives this
            // onReceive call.
            MobileCashbackAlert.init(context.applicationContext,clientInfo)
          }
		    } catch(e:Exception) {
		      Log.d(TAG, "Boot error=" + e.message)
		    }
	}
}
