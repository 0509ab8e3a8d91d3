/*
 * Keeps one process-wide, ordered list of chosen media items and pushes each change to registered
 * list adapters and change listeners. selectMedia applies either a pluggable admission check or
 * the built-in count limits, rejects missing files and oversized videos for album items, then
 * stores the item (copied by default), refreshes adapter rows and passes the change to listeners.
 * List order gives each item its 1-based pick number, and release empties the shared lists and map
 * so a new session starts with nothing kept.
 */
package com.cytelix.album.matisse.expand

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.cytelix.album.matisse.expand.adapter.VideoCreateMediaAdapter
import com.cytelix.album.matisse.expand.bean.AlbumMediaItem
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.module_base.util.ToastUtil
import java.io.File

object MediaSelectionSpec {
    const val TAG = "MediaSelectionSpec"
    /**
     * Order matters: an item's position here is the number checkedNumOf reports.
     */
    private val selectedMedias: MutableList<MediaItemEntity> = mutableListOf()
    private val observerAdapters: MutableList<VideoCreateMediaAdapter> = mutableListOf()
    /**
     * Keyed by the listener's hashCode, so registering the same listener again replaces it instead
     * of adding a duplicate; a null listener goes under key 0.
     */
    private val mListeners = HashMap<Int, MediaSelectChangeListener?>()
    var context: Application? = null
    private var mOnMediaNextListener: OnMediaNextListener? = null
    /**
     * maxSelectedCount caps all items and maxSelectedVideoCount caps videos; both apply only when
     * mediaEnableAddListener is null.
     */
    const val maxSelectedCount: Int = 20
    const val maxSelectedVideoCount: Int = 10

    /**
     * When set, it replaces the built-in count limits entirely; returning false rejects the item.
     */
    var mediaEnableAddListener: MediaEnableAddListener? = null

    fun registerObserver(adapter: VideoCreateMediaAdapter) {
        Log.d("MediaSelectChange", "registerObserver")
        observerAdapters.add(adapter)
    }

    fun setMediaSelectChangeListener(m: MediaSelectChangeListener?) {
        mListeners[m.hashCode()] = m
    }

    val mediaNextListener: OnMediaNextListener?
        get() = mOnMediaNextListener

    fun setOnMediaNextListener(onMediaNextListener: OnMediaNextListener) {
        mOnMediaNextListener = onMediaNextListener
    }


    fun removeMediaSelectChangeListener(m: MediaSelectChangeListener?) {
        if (mListeners.containsKey(m.hashCode())) {
            mListeners.remove(m.hashCode())
        }
    }

    /**
     * A hit also removes the entry from the map and returns it; a miss returns null.
     */
    fun findSelectChangeListener(m: MediaSelectChangeListener): MediaSelectChangeListener? {
        return if (mListeners.containsKey(m.hashCode())) {
            mListeners.remove(m.hashCode())
        } else null
    }

    /**
     * Re-notifies every selected item's row in every adapter so the shown pick numbers follow the
     * list after an add or remove. headerLayoutCount turns a data index into an adapter position,
     * e.g. data index 2 with one header becomes position 3. Exceptions are printed and swallowed.
     */
    private fun notifyObserverUpdate() {
        try {
            for (entity in selectedMedias) {
                observerAdapters.forEach {
                    val index = it.data.indexOf(entity)
                    if (index != -1) {
                        it.notifyItemChanged(index + it.headerLayoutCount, 1)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Needed for an item that has just left the list, since notifyObserverUpdate only visits items
     * still selected.
     */
    private fun notifyItemChanged(mediaItemEntity: MediaItemEntity) {
        observerAdapters.forEach { adapter ->
            val index = adapter.data.indexOf(mediaItemEntity)
            if (index != -1) {
                adapter.notifyItemChanged(index + adapter.headerLayoutCount, 1)
            }
        }
    }


    /**
     * 选择的对象是否需要重新复制多一份
     */
    fun selectMedia(mediaItemEntity: MediaItemEntity, needCopy: Boolean = true) {
        Log.e(TAG, "selectMedia  observers.size = " + observerAdapters.size)
        if (mediaEnableAddListener != null) {
            if (!mediaEnableAddListener!!.enableAdd(mediaItemEntity)) {
                return
            }
        } else {
            // With no admission listener, a video is refused once 10 videos are chosen, and any
            // item once 20 items are chosen.
            val selectedVideoCount = selectedMedias.count {
                it.isVideo()
            }
            if (mediaItemEntity.isVideo() && selectedVideoCount == maxSelectedVideoCount) {
                ToastUtil.showToast("最多支持选择" + maxSelectedVideoCount + "个视频")
                return
            }
            if (selectedMedias.size >= maxSelectedCount) {
                ToastUtil.showToast("最多支持选择" + maxSelectedCount + "个视频/图片")
                return
            }
        }
        // Fills missing dimensions from size, index 0 as width and 1 as height, before the
        // resolution check below reads them.
        if (mediaItemEntity.width == 0 || mediaItemEntity.height == 0) {
            val size = mediaItemEntity.size
            mediaItemEntity.width = size[0]
            mediaItemEntity.height = size[1]
        }

        //如果是AlbumMedia对象需要过滤下视频的参数问题
        if (mediaItemEntity is AlbumMediaItem) {
            if (!File(mediaItemEntity.path).exists()) {
                // Posted to the main looper so the toast can show even when selectMedia runs on
                // another thread.
                Handler(Looper.getMainLooper()).post { ToastUtil.showToast("文件不存在") }
                return
            }
            if (mediaItemEntity.isVideo()) {
                // For example, a 3840x2160 video is refused because its width exceeds 3800.
                if (mediaItemEntity.width > 3800 || mediaItemEntity.height > 3800) {
                    Handler(Looper.getMainLooper()).post { ToastUtil.showToast("该视频分辨率过大暂不支持") }
                    return
                }
            }
        }
        // By default the stored and broadcast object is the copy, not the argument.
        val copiedMediaItemEntity = if (needCopy) {
            mediaItemEntity.copy()
        } else {
            mediaItemEntity
        }
        selectedMedias.add(copiedMediaItemEntity)
        notifyObserverUpdate()
        for (listener in mListeners.values) {
            listener?.onChanged(copiedMediaItemEntity, true)
        }
    }

    /**
     * With isNeedChange false, the list and adapters update but no listener is told.
     */
    fun unSelectMedia(mediaItemEntity: MediaItemEntity, isNeedChange: Boolean = true) {
        Log.e(TAG, "unSelectMedia --- observers.size = " + observerAdapters.size)
        selectedMedias.remove(mediaItemEntity)
        notifyItemChanged(mediaItemEntity)
        notifyObserverUpdate()
        if (isNeedChange) {
            for (listener in mListeners.values) {
                listener?.onChanged(mediaItemEntity, false)
            }
        }
    }

    /**
     * Old rows are notified before the list is replaced; null entries pass through the unchecked
     * cast into the list.
     */
    fun setSelectedMedias(medias: MutableList<MediaItemEntity?>) {
        for (entity in selectedMedias) {
            notifyItemChanged(entity)
        }
        selectedMedias.clear()
        @Suppress("UNCHECKED_CAST")
        selectedMedias.addAll(medias as MutableList<MediaItemEntity>)
        notifyObserverUpdate()
    }

    fun checkedNumOf(item: MediaItemEntity): Int {
        // Returns 0 when the item is not selected.
        return selectedMedias.indexOf(item) + 1
    }

    fun isSelected(item: MediaItemEntity): Boolean {
        return checkedNumOf(item) > 0
    }

    /**
     * Returns a new list each time, so changing it leaves the selection as it was.
     */
    val selectedMediasCopy: MutableList<MediaItemEntity>
        get() {
            val mediaEntities: MutableList<MediaItemEntity> = mutableListOf()
            mediaEntities.addAll(selectedMedias)
            return mediaEntities
        }

    fun selectedCount(): Int {
        return selectedMedias.size
    }

    /**
     * mediaEnableAddListener and context are left as they are.
     */
    fun release() {
        Log.e("selectMedia", "release")
        mOnMediaNextListener = null
        selectedMedias.clear()
        observerAdapters.clear()
        mListeners.clear()
    }

    fun videoCount(): Int {
        return selectedMedias.count {
            it.isVideo()
        }
    }


    interface MediaSelectChangeListener {
        fun onChanged(item: MediaItemEntity, selected: Boolean)
    }

    interface OnMediaNextListener {
        fun onNext()
    }

    interface MediaEnableAddListener {
        fun enableAdd(mediaItemEntity: MediaItemEntity): Boolean
    }
}
