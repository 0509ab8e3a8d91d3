/*
 * Holds whether background music is on, which track is used and where the clip starts, and carries
 * these values through a Parcel.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.core.http.MusicBean

data class BgMusicSetting(
    var enable: Boolean = false,
    var musicBean: MusicBean? = null,
    var clipStartTimeUs: Int = 0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the reads in createFromParcel: enable as 0 or 1, then the
        // music bean, then the start time.
        parcel.writeInt(if (enable) 1 else 0)
        parcel.writeParcelable(musicBean, flags)
        parcel.writeInt(clipStartTimeUs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BgMusicSetting> {
        override fun createFromParcel(parcel: Parcel): BgMusicSetting {
            return BgMusicSetting(
                parcel.readInt() != 0,
                parcel.readParcelable(BgMusicSetting::class.java.classLoader),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<BgMusicSetting?> {
            return arrayOfNulls(size)
        }
    }
}
