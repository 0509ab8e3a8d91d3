/*
 * Holds a list of media sections plus edit settings and passes them through a Parcel.
 * writeToParcel writes the section count, then each section in order, then the settings. CREATOR
 * reads them back in exactly that order, so the two methods must change together. availableExport
 * reports whether any section carries a recording.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class ExplainData(var mediaSections: MutableList<MediaSection> = mutableListOf(),
                       var editSettings: EditSettings = EditSettings()) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ExplainData> {
            override fun createFromParcel(parcel: Parcel): ExplainData {
                // The leading count tells how many MediaSection records to read before the
                // EditSettings block starts.
                val mediaSectionSize: Int = parcel.readInt()

                val mediaSections: MutableList<MediaSection> = mutableListOf()
                for (i in 0 until mediaSectionSize) {
                    mediaSections.add(MediaSection.CREATOR.createFromParcel(parcel))
                }

                val editSettings = EditSettings.CREATOR.createFromParcel(parcel)
                return ExplainData(mediaSections, editSettings)
            }

            override fun newArray(size: Int): Array<ExplainData?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(mediaSections.size)
        for (mediaSection in mediaSections) {
            mediaSection.writeToParcel(parcel, flags)
        }

        editSettings.writeToParcel(parcel, flags)
    }

    /**
     * 是否有可用讲解导出
     */
    fun availableExport() = mediaSections.count {
        // Counts sections with at least one recording; sections holding 0, 2 and 0 recordings give
        // a count of 1, so the result is true.
        return@count it.recordSections.isNotEmpty()
    } > 0

}
