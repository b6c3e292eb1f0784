/*
 * Returns Build.MODEL, prefixed with the manufacturer unless the model already starts with it.
 */
package me.wildfire.apiwrapper

import android.os.Build

fun getDeviceName(): String {
    return if (Build.MODEL.startsWith(Build.MANUFACTURER)) Build.MODEL else Build.MANUFACTURER + " " + Build.MODEL
}
