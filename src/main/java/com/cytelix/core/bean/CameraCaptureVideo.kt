/*
 * Holds the state of one camera-captured clip as a timeline list item that can be parcelled: its
 * path, finish flag, duration and start pts in microseconds, frame size, rotation and thumbnails.
 * writeToParcel and CREATOR handle the same fields in the same order. The thumbnail list is
 * written as a count followed by each CaptureThumbnailImage's own parcel form, so both sides must
 * change together. acceptThumbnail spaces thumbnails by checking each new pts against the newest
 * recorded one.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.core.util.Rotation
import com.cytelix.core.widget.timeline.TimeLineAdapter

data class CameraCaptureVideo(
    var videoPath: String = "",
    var finished: Boolean = false,
    var totalDurationUs: Long = 0,
    var startPts: Long = 0,
    var videoWidth: Int = 0,
    var videoHeight: Int = 0,
    var ratation: Rotation = Rotation.ROTATION_90,
    val captureThumbnailImages: MutableList<CaptureThumbnailImage> = mutableListOf()
) : Parcelable, MultiItemEntity {

    /**
     * Every instance reports the camera item type, so a multi-type adapter always picks the camera
     * layout for it.
     */
    override val itemType: Int get() {
        return TimeLineAdapter.ITEM_TYPE_CAMERA
    }

    fun calculateDurationOfTimeLine(): Long {

        return 0;
    }

    // The first call records a thumbnail; later ones accept a pts at least 5 s (in µs) past the last thumbnail.
    fun acceptThumbnail(pts: Long): Boolean {
        if (captureThumbnailImages.isEmpty()) {
            captureThumbnailImages.add(CaptureThumbnailImage(pts = pts))
            return true
        }
        // Only the last entry is compared, for example last 1,000,000 with pts 6,000,000 gives
        // 5,000,000 and true, while 5,999,999 gives false. In this non-empty case the list is left
        // unchanged.
        val thumbnail = captureThumbnailImages.last()
        if ((pts - thumbnail.pts) >= 5000000L) {
            return true
        }
        return false
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CameraCaptureVideo> {
            // Arguments are read in exactly the order writeToParcel writes them. The rotation is
            // rebuilt from its enum name, so valueOf throws IllegalArgumentException for a name no
            // Rotation constant has.
            override fun createFromParcel(parcel: Parcel): CameraCaptureVideo = CameraCaptureVideo(
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt(),
                Rotation.valueOf(parcel.readString()),
                mutableListOf<CaptureThumbnailImage>().apply {
                    // The count read first sizes the loop, and each thumbnail then consumes its
                    // own fields from the same parcel in sequence.
                    repeat(parcel.readInt()) {
                        add(CaptureThumbnailImage.CREATOR.createFromParcel(parcel))
                    }
                })

            override fun newArray(size: Int): Array<CameraCaptureVideo?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(videoPath)
        // The Boolean is stored as 1 or 0, and the reading side treats any non-zero value as true.
        out.writeInt(if (finished) 1 else 0)
        out.writeLong(totalDurationUs)
        out.writeLong(startPts)
        out.writeInt(videoWidth)
        out.writeInt(videoHeight)
        // The rotation is stored by name rather than ordinal, so reordering Rotation constants
        // keeps decoding intact but renaming one does not.
        out.writeString(ratation.name)
        out.writeInt(captureThumbnailImages.size)
        captureThumbnailImages.forEach {
            it.writeToParcel(out, flags)
        }
    }
}
