/*
 * Bundles the volume, subtitle, TTS and background music settings, each defaulting to a fresh
 * instance. It parcels them by delegating to each setting's own writer and CREATOR, with nothing
 * else written around them.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class EditSettings(
    var volumeSetting: VolumeSetting = VolumeSetting(),
    var subtitleSetting: SubtitleSetting = SubtitleSetting(),
    var ttsSetting: TtsSetting = TtsSetting(),
    var bgMusicSetting: BgMusicSetting = BgMusicSetting()
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EditSettings> {
            // No counts or markers separate the four settings, so they are read back to back. The
            // order here and in writeToParcel must stay identical, and each setting must read
            // exactly what it writes.
            override fun createFromParcel(parcel: Parcel): EditSettings = EditSettings(
                VolumeSetting.CREATOR.createFromParcel(parcel),
                SubtitleSetting.CREATOR.createFromParcel(parcel),
                TtsSetting.CREATOR.createFromParcel(parcel),
                BgMusicSetting.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<EditSettings?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The flags are passed unchanged to each nested writer, in the same order the CREATOR
        // reads them.
        volumeSetting.writeToParcel(out, flags)
        subtitleSetting.writeToParcel(out, flags)
        ttsSetting.writeToParcel(out, flags)
        bgMusicSetting.writeToParcel(out, flags)
    }
}
