/*
 * Holds the settings a client passes in (credentials, runtime environment, refresh interval, user
 * split, optional notification data and a logging flag) and carries them through an Android
 * Parcel. The secondary constructor reads the fields in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable
import me.wildfire.apiwrapper.ApiWrapper

data class ClientInfo(
    var clientId: String,
    var clientSecret: String,
    var runtimeEnvironment: ApiWrapper.RuntimeEnvironment = ApiWrapper.RuntimeEnvironment.prod,
    var refreshRateHours: Int = 24,
    var userSplit: Double,
    var notificationData: NotificationData? = null,
    var verbose: Boolean = false
) : Parcelable {
    /**
     * A nullable notificationData is stored as an int flag, followed by its own parceled fields
     * when that flag is nonzero; verbose comes back from a 1/0 int.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        ApiWrapper.RuntimeEnvironment.valueOf(parcel.readString()),
        parcel.readInt(),
        parcel.readDouble(),
        if (parcel.readInt() != 0) {
            NotificationData.CREATOR.createFromParcel(parcel)
        } else {
            null
        },
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(clientId)
        parcel.writeString(clientSecret)
        parcel.writeString(runtimeEnvironment.name)
        parcel.writeInt(refreshRateHours)
        parcel.writeDouble(userSplit)
        // The local copy lets the smart cast to non-null hold for a mutable property.
        val notificationData = notificationData
        if (null != notificationData) {
            parcel.writeInt(1)
            notificationData.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (verbose) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ClientInfo> {
        override fun createFromParcel(source: Parcel?): ClientInfo =
            ClientInfo(source!!)

        override fun newArray(size: Int): Array<ClientInfo?> = arrayOfNulls(size)
    }

}
