/*
 * Keeps whether text-to-speech is on and which VoiceSpeaker to use, as a mutable Parcelable.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable
import com.cytelix.core.http.VoiceSpeaker

/**
 * tts配置
 */
data class TtsSetting(
    /**
     * 是否开启tts
     */
    var enable: Boolean = false,
    /**
     * 音色
     */
    var voiceSpeaker: VoiceSpeaker? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The Boolean is stored as an Int, 1 for true and 0 for false, and reading treats any
        // non-zero value as true.
        dest.writeInt(if (enable) 1 else 0)
        // A null voiceSpeaker is written as a null marker and read back as null; reading passes
        // this class's loader to rebuild VoiceSpeaker.
        dest.writeParcelable(voiceSpeaker, flags)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TtsSetting> {
            override fun createFromParcel(source: Parcel): TtsSetting {
                return TtsSetting(
                    source.readInt() != 0,
                    source.readParcelable<VoiceSpeaker>(TtsSetting::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<TtsSetting?> {
                return arrayOfNulls(size)
            }
        }
    }
}
