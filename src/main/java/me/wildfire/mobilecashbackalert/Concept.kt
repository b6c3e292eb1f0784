/*
 * Pairs a numeric ID and a domain with its Merchant, and parcels them in order: the long, the
 * string, then the merchant's own fields written inline.
 */
package me.wildfire.mobilecashbackalert

import android.os.Parcel
import android.os.Parcelable

data class Concept(val ID: Long, val domain: String, val merchant: Merchant) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(ID)
        parcel.writeString(domain)
        merchant.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Must read in the same order writeToParcel writes, because Merchant reads its part straight
     * from the shared parcel position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        Merchant.CREATOR.createFromParcel(parcel)
    )


    companion object CREATOR : Parcelable.Creator<Concept> {
        override fun createFromParcel(source: Parcel): Concept {
            return Concept(source)
        }

        override fun newArray(size: Int): Array<Concept?> {
            return arrayOfNulls(size)
        }
    }
}
