/*
 * Holds the subtitle display choices: on or off, vertical placement, colour style and size. It
 * writes the flag to a Parcel as an int and each enum by its name, and the Parcel constructor
 * reads them back in the same order through valueOf.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class SubtitleSetting(
        var subtitleEnable: Boolean = true,
        var subtitleTextGravity: SubtitleTextGravity = SubtitleTextGravity.Bottom,
        var subtitleTextStyle: SubtitleTextStyle = SubtitleTextStyle.White,
        var subtitleTextSize: SubtitleTextSize = SubtitleTextSize.Default
) : Parcelable {

    /**
     * Returns a separate copy of all four settings. Each field is a Boolean or an enum value, so
     * changing the copy's fields leaves the original unchanged.
     */
    fun copy(): SubtitleSetting {
        return SubtitleSetting(subtitleEnable, subtitleTextGravity, subtitleTextStyle, subtitleTextSize)
    }

    /**
     * valueOf throws IllegalArgumentException if a parceled name matches no constant, for example
     * after a constant is renamed.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt() != 0,
            SubtitleTextGravity.valueOf(parcel.readString()!!),
            SubtitleTextStyle.valueOf(parcel.readString()!!),
            SubtitleTextSize.valueOf(parcel.readString()!!)
    )

    override fun toString(): String {
        return "SubtitleSetting(" +
                "subtitleEnable=$subtitleEnable" +
                ", subtitleTextGravity=$subtitleTextGravity" +
                ", subtitleTextStyle=$subtitleTextStyle" +
                ", subtitleTextSize=$subtitleTextSize" +
                ")"
    }

    /**
     * All four fields take part in equality and in hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SubtitleSetting

        if (subtitleEnable != other.subtitleEnable) return false
        if (subtitleTextGravity != other.subtitleTextGravity) return false
        if (subtitleTextStyle != other.subtitleTextStyle) return false
        if (subtitleTextSize != other.subtitleTextSize) return false

        return true
    }

    override fun hashCode(): Int {
        var result = subtitleEnable.hashCode()
        result = 31 * result + subtitleTextGravity.hashCode()
        result = 31 * result + subtitleTextStyle.hashCode()
        result = 31 * result + subtitleTextSize.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes enums by name rather than by ordinal, so reordering constants keeps existing parcels
     * readable.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (subtitleEnable) 1 else 0)
        parcel.writeString(subtitleTextGravity.name)
        parcel.writeString(subtitleTextStyle.name)
        parcel.writeString(subtitleTextSize.name)
    }

    companion object CREATOR : Parcelable.Creator<SubtitleSetting> {
        override fun createFromParcel(parcel: Parcel): SubtitleSetting {
            return SubtitleSetting(parcel)
        }

        override fun newArray(size: Int): Array<SubtitleSetting?> {
            return arrayOfNulls(size)
        }
    }

}
