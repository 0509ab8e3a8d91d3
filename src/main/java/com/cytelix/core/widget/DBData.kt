/*
 * Holds one bar's `fft` value plus optional display attributes, and makes it `Parcelable` by hand.
 * Each nullable field is written as a presence flag, 0 for null and 1 for present, followed by the
 * value only when present. `createFromParcel` reads back in exactly the same order, so the writer
 * and the reader must change together.
 */
package com.cytelix.core.widget

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

data class DBData(var fft: Int, var color: Int? = Color.WHITE, var marker: Int? = 1,
                  var isSelected: Boolean? = false, var oldHeight: Int? = 0) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fft)
        if (color == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(color!!)
        }

        if (marker == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(marker!!)
        }

        if (isSelected == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The Boolean is stored as 1 or 0: `true` writes 1 then 1, while null writes a single
            // 0.
            parcel.writeInt(if (isSelected!!) 1 else 0)
        }

        if (oldHeight == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(oldHeight!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DBData> {
        /**
         * Kotlin evaluates arguments left to right, which matches the write order, and each flag
         * read decides whether a value follows.
         */
        override fun createFromParcel(parcel: Parcel) = DBData(
            parcel.readInt(),
            if (parcel.readInt() != 0)  parcel.readInt() else null,
            if (parcel.readInt() != 0) parcel.readInt() else null,
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            if (parcel.readInt() != 0) parcel.readInt() else null)

        override fun newArray(size: Int) = arrayOfNulls<DBData>(size)
    }
}
