/*
 * Holds one music track's id, cover, path, name, preview status, flag and duration. It is
 * Parcelable: writeToParcel writes the seven fields in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.cytelix.core.http

import android.os.Parcel
import android.os.Parcelable

data class MusicBean(val musicId: String, val coverUrl: String, val musicPath: String, val musicName: String,
                     var status: PreviewStatus = PreviewStatus.Normal, var musicFlag: String = "",
                     var duration:Long = 0L) : Parcelable {

    /**
     * musicPath with a leading "http:" or "https:" removed.
     */
    val pathWithoutHttpPro: String
        get() {
            var musicPath = musicPath
            if (musicPath.startsWith("http:")) {
                musicPath = musicPath.replace("http:", "")
                return musicPath
            } else if (musicPath.startsWith("https:")) {
                musicPath = musicPath.replace("https:", "")
                return musicPath
            } else {
                return musicPath
            }
        }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; !! throws if any string
     * read back is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        PreviewStatus.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(musicId)
        parcel.writeString(coverUrl)
        parcel.writeString(musicPath)
        parcel.writeString(musicName)
        // The status is stored by enum name so the constructor can rebuild it with valueOf, which
        // throws for any name not in PreviewStatus.
        parcel.writeString(status.name)
        parcel.writeString(musicFlag)
        parcel.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MusicBean> {
        override fun createFromParcel(parcel: Parcel): MusicBean {
            return MusicBean(parcel)
        }

        override fun newArray(size: Int): Array<MusicBean?> {
            return arrayOfNulls(size)
        }
    }


}
