/*
 * Holds one timed subtitle line with its PTS range, text, index and optional TTS data. It writes
 * itself to a Parcel so that the creator can rebuild it in the same field order.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class RecordSubtitle(
        var startPts: Long = 0L,
        var text: String = "",
        val index: Int = 1,
        var endPts: Long = 0L,
        var subtitleTtsData: SubtitleTtsData? = null
) : Parcelable {

    override fun toString(): String {
        return "RecordSubtitle(startPts=$startPts, endPts = $endPts ,text='$text', index=$index)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Unlike RecordSection, equality and hashCode here also cover the nested TTS data.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecordSubtitle) return false

        if (startPts != other.startPts) return false
        if (text != other.text) return false
        if (index != other.index) return false
        if (endPts != other.endPts) return false
        if (subtitleTtsData != other.subtitleTtsData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startPts.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + index
        result = 31 * result + endPts.hashCode()
        result = 31 * result + (subtitleTtsData?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startPts)
        parcel.writeString(text)
        parcel.writeInt(index)
        parcel.writeLong(endPts)
        // A 1 or 0 flag goes before the optional TTS data so the reader knows whether to parse it.
        subtitleTtsData?.run {
            parcel.writeInt(1)
            writeToParcel(parcel, flags)
        } ?: kotlin.run { parcel.writeInt(0) }
    }

    companion object CREATOR : Parcelable.Creator<RecordSubtitle> {
        override fun createFromParcel(parcel: Parcel): RecordSubtitle {
            // Reads startPts, text, index and endPts, then the flag. A nonzero flag means TTS data
            // follows.
            return RecordSubtitle(parcel.readLong(), parcel.readString()!!, parcel.readInt(), parcel.readLong(),
                    if (parcel.readInt() != 0) SubtitleTtsData.CREATOR.createFromParcel(parcel) else null)
        }

        override fun newArray(size: Int): Array<RecordSubtitle?> {
            return arrayOfNulls(size)
        }
    }


}
