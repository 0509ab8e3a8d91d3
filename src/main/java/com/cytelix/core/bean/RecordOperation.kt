/*
 * Records one undoable recording step: a pts, an integer type code, the segment it concerns and
 * the segments it overrode. For a Parcel it writes pts, type, the segment's own fields, then a
 * count followed by that many overridden segments. CREATOR reads them in the same order.
 */
package com.cytelix.core.bean

import android.os.Parcel
import android.os.Parcelable

data class RecordOperation(val pts: Long = 0,
                           val recordOperationType: Int,
                           val recordSection: RecordSection,
                           val overrideRecordSections: MutableList<RecordSection> = mutableListOf()) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RecordOperation> {
            override fun createFromParcel(parcel: Parcel): RecordOperation {
                val pts = parcel.readLong()
                val recordOperationType = parcel.readInt()
                // The segment is written inline, so its fields sit between the type code and the
                // list count.
                val recordSection = RecordSection.CREATOR.createFromParcel(parcel)

                // A count of zero yields an empty override list.
                val overrideRecordSectionSize = parcel.readInt()

                val overrideRecordSections: MutableList<RecordSection> = mutableListOf()
                for (i in 0 until overrideRecordSectionSize) {
                    overrideRecordSections.add(RecordSection.CREATOR.createFromParcel(parcel))
                }

                return RecordOperation(pts, recordOperationType, recordSection, overrideRecordSections)
            }

            override fun newArray(size: Int): Array<RecordOperation?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(pts)
        parcel.writeInt(recordOperationType)
        recordSection.writeToParcel(parcel, flags)
        // The count comes first so the reader knows how many segments follow.
        parcel.writeInt(overrideRecordSections.size)
        for (overrideRecordSection in overrideRecordSections) {
            overrideRecordSection.writeToParcel(parcel, flags)
        }
    }
}
