/*
 * Stores two volume levels, both defaulting to 20, and derives a reduced video volume for when a
 * recording is present. It is Parcelable so the setting can be passed between components.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class VolumeSetting(
    var videoVolumeWithoutRecord: Int = 20,
    var backgroundMusicVolume: Int = 20
) : Parcelable {

    /**
     * The write order must match createFromParcel, which reads the video volume first.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(videoVolumeWithoutRecord)
        out.writeInt(backgroundMusicVolume)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VolumeSetting> {
            override fun createFromParcel(source: Parcel): VolumeSetting {
                return VolumeSetting(
                    videoVolumeWithoutRecord = source.readInt(),
                    backgroundMusicVolume = source.readInt()
                )
            }

            override fun newArray(size: Int): Array<VolumeSetting?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Scales by 0.6 and truncates toward zero, so 20 gives 12 and 7 gives 4 (from 4.2).
     */
    fun getVideoVolumeWithRecord(): Int {
        // 有录音时，视频原声音量x0.6
        return (videoVolumeWithoutRecord * 0.6).toInt()
    }
}
