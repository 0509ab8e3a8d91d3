/*
 * Describes one media item, given as a path and a type, with its recorded segments and an undo
 * history of recording operations. It feeds a multi-type list adapter through itemType and travels
 * through Parcels. getMediaSectionDurationUs works out the length for an ExportMode, and
 * haveRecordInTime tests whether a timestamp falls inside a segment. equals and hashCode use only
 * path, type and segments, so two sections that differ only in undo history are equal.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.core.export.ExportMode
import com.cytelix.core.util.VideoUitls

data class MediaSection(
        val mediaPath: String = "",
        val mediaType: MediaType = MediaType.Video,
        /** 录音片段列表 */
        val recordSections: MutableList<RecordSection> = mutableListOf(),
        val recordUndoOperation: MutableList<RecordOperation> = mutableListOf() // 撤销操作
) : MultiItemEntity, Parcelable {

    /**
     * The range is closed, so a pts equal to a segment's start or end counts as inside; an empty
     * segment list gives false.
     */
    fun haveRecordInTime(pts: Long): Boolean {
        return recordSections.any {
            pts in it.startPts..it.endPts
        }
    }

    fun getMediaSectionDurationUs(exportMode: ExportMode): Long {
        // Camera media gives 0, and so does a video under any mode other than All or Part.
        return when (mediaType) {
            MediaType.Image -> {
                // 图片讲解总时长 = 最后一个讲解片段end
                if (recordSections.isEmpty()) {
                    // An unrecorded image gets a fixed 2000000 under All and nothing otherwise.
                    if (exportMode == ExportMode.All) 2000000L else 0L
                } else {
                    // Takes the last segment's endPts, so the list must be in time order; segments
                    // ending at 1500000 and 4000000 give 4000000.
                    recordSections.last().endPts
                }
            }
            MediaType.Video -> {
                when (exportMode) {
                    ExportMode.All -> {
                        // Full export takes the whole file length from VideoUitls, ignoring
                        // recordings.
                        VideoUitls.getDuration(mediaPath)
                    }
                    ExportMode.Part -> {
                        // Part export sums segment lengths only; segments [0,1000000] and
                        // [3000000,3500000] give 1500000, and the gap is not counted.
                        var duration = 0L
                        recordSections.forEach {
                            duration += it.endPts - it.startPts
                        }
                        duration
                    }
                    else -> 0L
                }
            }
            else -> 0L
        }
    }

    // 撤销操作不参与比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, not merely a MediaSection subtype.
        if (javaClass != other?.javaClass) return false

        other as MediaSection

        if (mediaPath != other.mediaPath) return false
        if (mediaType != other.mediaType) return false
        // List equality compares segments element by element and in order.
        if (recordSections != other.recordSections) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal sections hash alike.
     */
    override fun hashCode(): Int {
        var result = mediaPath.hashCode()
        result = 31 * result + mediaType.hashCode()
        result = 31 * result + recordSections.hashCode()
        return result
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaSection> {
            override fun createFromParcel(parcel: Parcel): MediaSection {
                val mediaPath = parcel.readString()
                // The type travels by constant name, so valueOf throws if the written name is not
                // a current constant.
                val mediaType = MediaType.valueOf(parcel.readString())

                val recordSectionSize: Int = parcel.readInt()
                val recordSections: MutableList<RecordSection> = mutableListOf()
                for (i in 0 until recordSectionSize) {
                    recordSections.add(RecordSection.CREATOR.createFromParcel(parcel))
                }

                val recordOperationSize: Int = parcel.readInt()
                val recordUndoOperationList: MutableList<RecordOperation> = mutableListOf()
                for (i in 0 until recordOperationSize) {
                    recordUndoOperationList.add(RecordOperation.CREATOR.createFromParcel(parcel))
                }
                return MediaSection(mediaPath, mediaType, recordSections, recordUndoOperationList)
            }

            override fun newArray(size: Int): Array<MediaSection?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val itemType: Int get() {
        // Video maps to 0, Image to 1 and Camera to 2; reordering the enum changes the adapter's
        // view types.
        return mediaType.ordinal
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must mirror the reads in CREATOR exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mediaPath)
        parcel.writeString(mediaType.name)

        parcel.writeInt(recordSections.size) // 存储列表长度
        for (recordSection in recordSections) {
            recordSection.writeToParcel(parcel, flags)
        }

        parcel.writeInt(recordUndoOperation.size)
        for (recordOperation in recordUndoOperation) {
            recordOperation.writeToParcel(parcel, flags)
        }
    }

    enum class MediaType {
        Video, // 视频
        Image, // 图片
        Camera // 拍摄
    }

}
