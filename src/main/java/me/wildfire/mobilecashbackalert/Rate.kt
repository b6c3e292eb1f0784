/*
 * Holds one rate as a kind, an amount string and an optional currency, and writes them to a Parcel
 * and back.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

data class Rate(val kind : String, val amount : String, val currency : String?) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Rate> {
        override fun createFromParcel(parcel: Parcel): Rate {
            // Reads the fields in writeToParcel's order, and a null currency comes back as null
            // through writeString and readString.
            return Rate(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
            )
        }

        override fun newArray(size: Int): Array<Rate?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int  {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(kind)
        parcel.writeString(amount)
        parcel.writeString(currency)
    }
}
