/*
 * Describes one thumbnail by its pts plus a cache key, a rotation and a reload flag, and is
 * parcelled inline within CameraCaptureVideo's parcel.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class CaptureThumbnailImage(
    var cacheKey: String = "",
    val pts: Long,
    var rotation: Int = 0,
    var reloadCacheKey: Boolean = false
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CaptureThumbnailImage> {
            // Fields are read as cacheKey, pts, rotation and flag to match writeToParcel. Because
            // CameraCaptureVideo reads these from a shared parcel, any field added here shifts
            // everything read after it.
            override fun createFromParcel(parcel: Parcel): CaptureThumbnailImage = CaptureThumbnailImage(
                parcel.readString(),
                parcel.readLong(),
                parcel.readInt(),
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<CaptureThumbnailImage?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(cacheKey)
        out.writeLong(pts)
        out.writeInt(rotation)
        out.writeInt(if (reloadCacheKey) 1 else 0)
    }
}
