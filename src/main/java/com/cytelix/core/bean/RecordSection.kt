/*
 * Describes one recorded segment: its PTS range, finished flag, output path, start time, timed
 * subtitles and camera capture data. The section writes itself to a Parcel field by field, and the
 * Parcel constructor must read back in exactly the order writeToParcel writes. Callers can rebase
 * a section to zero with cameraRecordSectionCopy and look up the subtitle active at a given PTS.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.core.util.copyParcelable

data class RecordSection(
        var startPts: Long = 0L,
        var endPts: Long = 0L,
        var finished: Boolean = false,
        var recordOutputPath: String = "",
        var recordStartTime: Long = 0L,
        val recordSubtitles: MutableList<RecordSubtitle> = mutableListOf(),
        var cameraCaptureVideo: CameraCaptureVideo = CameraCaptureVideo(),
) : Parcelable {

    /**
     * Builds a new section from the first four fields only, so recordStartTime, subtitles and
     * cameraCaptureVideo take their defaults.
     */
    fun copy(): RecordSection {
        return RecordSection(startPts, endPts, finished, recordOutputPath)
    }

    /**
     * Shifts the section and its subtitles so the section starts at 0, and marks it finished.
     * Example: startPts 5000, endPts 12000 and a subtitle at 6000–8000 give a section 0–7000
     * holding a subtitle at 1000–3000.
     */
    fun cameraRecordSectionCopy(): RecordSection {
        val timeGap = startPts
        val section = RecordSection(
                0,
                endPts - timeGap,
                true,
                recordOutputPath,
                recordStartTime)

        recordSubtitles.forEach {
            // A subtitle whose copy comes back null is skipped rather than added.
            section.recordSubtitles.add(copyParcelable<RecordSubtitle>(it)?.apply {
                startPts = it.startPts - timeGap
                endPts = it.endPts - timeGap
            } ?: return@forEach)
        }
        return section
    }

    /**
     * Reads in writeToParcel's order, and the subtitle count comes before the subtitles
     * themselves.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readLong(),
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readLong(),
            MutableList(parcel.readInt()) {
                RecordSubtitle.createFromParcel(parcel)
            },
            CameraCaptureVideo.CREATOR.createFromParcel(parcel)
    )

    /**
     * Returns the first subtitle whose inclusive range holds pts, or null. Where two ranges share
     * a boundary, the earlier list entry wins.
     */
    fun findRecordSubtitle(pts: Long): RecordSubtitle? {
        return recordSubtitles.find {
            it.startPts <= pts && it.endPts >= pts
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.appendLine("RecordSection(startPts=$startPts, endPts=$endPts ,recordOutputPath='$recordOutputPath')")
        sb.appendLine("recordSubtitles count = ${recordSubtitles.size}")
        recordSubtitles.forEach {
            sb.appendLine(it.toString())
        }
        return sb.toString()
    }

    /**
     * Compares only the five scalar fields, so sections that differ just in subtitles or camera
     * data are equal. hashCode uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecordSection

        if (startPts != other.startPts) return false
        if (endPts != other.endPts) return false
        if (finished != other.finished) return false
        if (recordOutputPath != other.recordOutputPath) return false
        if (recordStartTime != other.recordStartTime) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startPts.hashCode()
        result = 31 * result + endPts.hashCode()
        result = 31 * result + finished.hashCode()
        result = 31 * result + recordOutputPath.hashCode()
        result = 31 * result + recordStartTime.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startPts)
        parcel.writeLong(endPts)
        parcel.writeInt(if (finished) 1 else 0)
        parcel.writeString(recordOutputPath)
        parcel.writeLong(recordStartTime)
        parcel.writeInt(recordSubtitles.size)
        recordSubtitles.forEach {
            it.writeToParcel(parcel, flags)
        }
        cameraCaptureVideo.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<RecordSection> {
        override fun createFromParcel(parcel: Parcel): RecordSection {
            return RecordSection(parcel)
        }

        override fun newArray(size: Int): Array<RecordSection?> {
            return arrayOfNulls(size)
        }
    }

}
