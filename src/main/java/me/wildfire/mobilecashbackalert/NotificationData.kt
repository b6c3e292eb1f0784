/*
 * Carries the channel, text, id, icon and share settings for a cashback notification, and flattens
 * them into an Android Parcel and back. Every field has a default, and @JvmOverloads lets Java
 * callers pass only a leading subset of the arguments. writeToParcel and createFromParcel must
 * walk the fields in the same order. Each nullable icon travels as a presence flag, followed by
 * its value only when the value is present.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

data class NotificationData @JvmOverloads constructor(
    var channelId: String = "8768322",
    var titleText: String = "{merchantName} is eligible for cashback",
    var largeViewLine1Text: String = "Tap to earn up to {maxCommissionRate}",
    var channelDescription: String = "Cashback Notification Channel",
    var channelName: String = "Cashback",
    var notificationId: Int = 123121,
    var largeIcon: Int? = R.drawable.ic_cash_large,
    var smallIcon: Int? = R.drawable.ic_cash,
    var cashbackActivatedMessage: String = "Cashback Activated",
    var disableShare: Boolean = false
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<NotificationData> {
        /**
         * Reads the fields in exactly the order writeToParcel writes them. For a null largeIcon
         * the stream holds just a 0, so the flag check reads no further int and the next read
         * stays aligned.
         */
        override fun createFromParcel(parcel: Parcel): NotificationData {
            return NotificationData(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<NotificationData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int  {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(channelId)
        parcel.writeString(titleText)
        parcel.writeString(largeViewLine1Text)
        parcel.writeString(channelDescription)
        parcel.writeString(channelName)
        parcel.writeInt(notificationId)
        if (largeIcon != null) {
            parcel.writeInt(1)
            parcel.writeInt(largeIcon as Int)
        } else {
            parcel.writeInt(0)
        }
        if (smallIcon != null) {
            parcel.writeInt(1)
            parcel.writeInt(smallIcon as Int)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(cashbackActivatedMessage)
        // The Boolean is stored as 1 or 0 and restored by comparing it against 0.
        parcel.writeInt(if (disableShare) 1 else 0)
    }
}
