/*
 * Carries a page of music search results, with two MusicBean lists and paging counters, so it can
 * move between Android components as a Parcelable. writeToParcel and the private constructor must
 * match field for field. Each list is written as a count followed by its elements. After the lists
 * come the eight ints in declaration order. For example, two objs and an empty entityList write 2,
 * bean, bean, 0, then totalSize through pageSize.
 */
package com.cytelix.core.http

import android.os.Parcel
import android.os.Parcelable

data class VideoClipBgMusicBean(
    val objs: List<MusicBean>,
    val entityList: ArrayList<MusicBean>,
    val totalSize: Int = 0,
    val currentPage: Int = 0,
    val nextPage: Int = 0,
    val curPageFirstRecNum: Int,
    val curPageLastRecNum: Int,
    val offset: Int,
    val prePage: Int,
    val pageSize: Int = 0,
) : Parcelable {
    /**
     * Reads in exactly the write order. Both lists are rebuilt as ArrayList, sized from the stored
     * count.
     */
    private constructor(parcel: Parcel) : this(parcel.let {
        val size = it.readInt()
        val objs = ArrayList<MusicBean>(size)
        for (i in 0 until size) {
            // Each element is read by MusicBean's own creator, which must take exactly the bytes
            // that MusicBean.writeToParcel wrote, or every later field shifts.
            objs += MusicBean.CREATOR.createFromParcel(it)
        }
        objs
    }, parcel.let {
        val size = it.readInt()
        val entityList = ArrayList<MusicBean>(size)
        for (i in 0 until size) {
            entityList += MusicBean.CREATOR.createFromParcel(it)
        }
        entityList
    }, parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            // The count tells the reader how many elements to loop over. An empty list writes 0
            // and nothing else.
            writeInt(objs.size)
            objs.forEach {
                it.writeToParcel(parcel, flags)
            }
            writeInt(entityList.size)
            entityList.forEach {
                it.writeToParcel(parcel, flags)
            }
            writeInt(totalSize)
            writeInt(currentPage)
            writeInt(nextPage)
            writeInt(curPageFirstRecNum)
            writeInt(curPageLastRecNum)
            writeInt(offset)
            writeInt(prePage)
            writeInt(pageSize)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's factory through a static field named CREATOR, which this named
     * companion object provides.
     */
    companion object CREATOR : Parcelable.Creator<VideoClipBgMusicBean> {
        override fun createFromParcel(parcel: Parcel): VideoClipBgMusicBean {
            return VideoClipBgMusicBean(parcel)
        }

        override fun newArray(size: Int): Array<VideoClipBgMusicBean?> {
            return arrayOfNulls(size)
        }
    }
}
