/*
 * Response extra data holding two nullable A/B strings and a preRequestSize that defaults to 2,
 * made Parcelable by hand.
 */
package com.cytelix.module.http.bean

import android.os.Parcel
import android.os.Parcelable

data class ExtData(
    val abInfoData: String?,
    val abtestData: String?,
    var preRequestSize: Int = 2
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(abInfoData)
        out.writeString(abtestData)
        out.writeInt(preRequestSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtData> {
            override fun createFromParcel(parcel: Parcel): ExtData {
                // Reads the fields back in the order writeToParcel wrote them; reordering either
                // side would put values into the wrong fields.
                return ExtData(parcel.readString(), parcel.readString(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<ExtData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
