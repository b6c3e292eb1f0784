/*
 * Reads device fields from JSON by extending JSONObject; optString keeps missing keys from
 * throwing.
 */
package me.wildfire.apiwrapper.public_models

import org.json.JSONObject

data class Device (val json:String
):JSONObject(json){
    val deviceId = optString("DeviceID")
    val deviceKey = optString("DeviceKey")
    val deviceToken = optString("DeviceToken")
}
