/*
 * Parcelable holder for a device's id, key and token, so a CbDevice can travel inside an Intent or
 * Bundle and be rebuilt by CREATOR on the receiving side.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

data class CbDevice(val deviceId: String, val deviceKey: String, val deviceToken: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here has to match the read order in createFromParcel, because Parcel strings
     * are read back by position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(deviceId)
        dest.writeString(deviceKey)
        dest.writeString(deviceToken)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CbDevice> = object : Parcelable.Creator<CbDevice> {
            override fun createFromParcel(`in`: Parcel): CbDevice {
                return CbDevice(`in`.readString(), `in`.readString(), `in`.readString())
            }

            override fun newArray(size: Int): Array<CbDevice?> {
                return arrayOfNulls(size)
            }
        }
    }


}
