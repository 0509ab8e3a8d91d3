/*
 * Holds the result of one text-to-speech generation: the audio path, its duration, the source text
 * and the voice id. It is Parcelable so it can be passed between Android components.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class SubtitleTtsData(
    /**
     * 生成的tts音频路径
     */
    val ttsPath: String,
    /**
     * tts音频时长
     */
    val ttsDurationUs: Long,
    /**
     * 生成tts使用的文字
     */
    val ttsText: String,
    /**
     * 生成tts使用的声音id
     */
    val ttsVoiceId: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel must read them back in the
     * same order and types, or values land in the wrong properties.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(ttsPath)
        out.writeLong(ttsDurationUs)
        out.writeString(ttsText)
        out.writeString(ttsVoiceId)
    }
    
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SubtitleTtsData> {
            override fun createFromParcel(source: Parcel): SubtitleTtsData {
                // Each !! throws if a string slot is null, which writeToParcel never writes
                // because all properties are non-null.
                return SubtitleTtsData(
                    source.readString()!!,
                    source.readLong(),
                    source.readString()!!,
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<SubtitleTtsData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
