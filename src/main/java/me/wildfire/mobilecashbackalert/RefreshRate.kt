/*
 * Pairs a timeUnits integer with a value integer and parcels them as two ints.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

class RefreshRate(var timeUnits : Int, var value : Int) : Parcelable {
    companion object CREATOR : Parcelable.Creator<RefreshRate> {
        override fun createFromParcel(parcel: Parcel): RefreshRate {
            // The first int is timeUnits and the second is value, as writeToParcel writes them;
            // reversing either side turns (2, 30) into (30, 2).
            return RefreshRate(
                parcel.readInt(),
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<RefreshRate?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int  {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(timeUnits)
        parcel.writeInt(value)
    }
}
