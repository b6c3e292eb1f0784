/*
 * Makes a merchant record, holding an ID, a name and three optional rates, transferable through an
 * Android Parcel. writeToParcel writes the fields in a fixed order, and the private Parcel
 * constructor reads them back in that same order, so the two must change together. The platform
 * looks up the static CREATOR field to find the Creator that calls that constructor.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

data class Merchant(val ID: Long, val name: String,
                    val defaultRate: Rate?, val derivedRate: Rate?, val maxRate: Rate?) : Parcelable {
    // Each optional rate is preceded by a 1/0 presence flag
    private constructor(parcel: Parcel) : this(
            parcel.readLong(), parcel.readString(),
            if (parcel.readInt() != 0) Rate.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) Rate.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) Rate.CREATOR.createFromParcel(parcel) else null
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written as ID, name, then the default, derived and max rates, matching the constructor's
        // reads; a null rate takes up only its 0 flag.
        parcel.writeLong(ID)
        parcel.writeString(name)
        if (defaultRate != null) {
            parcel.writeInt(1)
            defaultRate.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (derivedRate != null) {
            parcel.writeInt(1)
            derivedRate.writeToParcel(parcel,0)
        } else parcel.writeInt(0)
        if (maxRate != null) {
            parcel.writeInt(1)
            maxRate.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
    }

    class Creator : Parcelable.Creator<Merchant> {
        override fun createFromParcel(parcel: Parcel): Merchant {
            return Merchant(parcel)
        }

        override fun newArray(size: Int): Array<Merchant?> {
            // Returns an all-null array of the requested size for the caller to fill.
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
