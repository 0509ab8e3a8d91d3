/*
 * Describes one voice speaker and makes it Parcelable by hand: writeToParcel writes six strings in
 * a fixed order, and createFromParcel reads them back in that same order; status travels as its
 * enum constant name.
 */
package com.cytelix.core.http

import android.os.Parcel
import android.os.Parcelable

data class VoiceSpeaker(
        val avatarUrl: String,
        val name: String,
        val voice: String,
        val channel: String,
        var status: PreviewStatus = PreviewStatus.Normal,
        var voiceFlag: String = "",
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatarUrl)
        parcel.writeString(name)
        parcel.writeString(voice)
        parcel.writeString(channel)
        // Status is sent as its constant name; valueOf on the reading side throws if no constant
        // matches.
        parcel.writeString(status.name)
        parcel.writeString(voiceFlag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VoiceSpeaker> {
        override fun createFromParcel(parcel: Parcel): VoiceSpeaker {
            // Fields are read by position, and any null string fails the !! checks with an
            // exception.
            return VoiceSpeaker(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    PreviewStatus.valueOf(parcel.readString()!!),
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<VoiceSpeaker?> {
            return arrayOfNulls(size)
        }
    }
}
