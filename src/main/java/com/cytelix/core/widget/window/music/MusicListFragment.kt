/*
 * Shows one music category as a list, taking the category id from the "cateId" argument and
 * loading its songs through a shared per-category cache or the network. pageInitView fetches
 * through getMusicData and then shows either the list or the error container, and the retry button
 * runs it again. A listener set on the fragment is passed on to the adapter and receives row taps
 * and clip-icon taps. Outside callers can insert a search result, push status changes, read a bean
 * or scroll, all working on the adapter's own data list.
 */
package com.cytelix.core.widget.window.music

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.core.R
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.MusicListResponseData
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.util.checkNetWorkAvailable
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module_base.base.BaseFragment

class MusicListFragment : BaseFragment() {
    /**
     * Lives as long as the fragment instance, so its data outlives a recreated view, and each
     * onViewCreated binds it again.
     */
    private val musicListAdapter = MusicListAdapter()

    var musicListener: MusicListListener? = null
        set(value) {
            // Forwarding to the adapter lets the adapter's own callbacks reach the same listener
            // the fragment uses below.
            field = value
            musicListAdapter.musicListener = field
        }

    override fun getLayoutId(): Int = R.layout.fragment_music_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.music_recycler_view).apply {
            adapter = musicListAdapter
            layoutManager = LinearLayoutManager(this@MusicListFragment.context, LinearLayoutManager.VERTICAL, false)
        }
        val inflater = LayoutInflater.from(context)
        // Passing the RecyclerView as parent with attach false gives the footer proper layout
        // params while leaving the adapter to add it.
        val musicBottomHolderView = inflater.inflate(
            R.layout.layout_item_music_bottom_holder,
            requireView().findViewById<RecyclerView>(R.id.music_recycler_view),
            false
        )
        musicListAdapter.addFooterView(musicBottomHolderView)
        pageInitView()
        requireView().findViewById<TextView>(R.id.retry_button).setOnClickListener {
            checkNetWorkAvailable {
                //点击重试按钮，读取网络数据
                pageInitView()
            }
        }
        musicListAdapter.setOnItemClickListener { adapter, view, position ->
            val musicBean = musicListAdapter.data[position]
            musicListener?.onClickMusicBean(musicBean)
        }
        // Only ids registered here reach the child click listener below.
        musicListAdapter.addChildClickViewIds(R.id.music_clip_image)
        musicListAdapter.setOnItemChildClickListener{ adapter, view, position ->
            val id = view.id
            if (id == R.id.music_clip_image) {
                //剪辑
                musicListener?.onClickMusicClip(musicListAdapter.data[position])
            }
        }
    }

    /**
     * Clears every earlier search entry, then matches the new bean by name and path and inserts it
     * at the top only if absent; returns the row to scroll to.
     */
    fun insertSearchMusic(musicBean: MusicBean): Int {
        // Removing through the iterator avoids the concurrent-modification failure that removing
        // inside a for-each loop would raise.
        val musicData = musicListAdapter.data
            .iterator()
        while (musicData.hasNext()) {
            val next = musicData.next()
            if (next.musicFlag.startsWith("search")) {
                musicData.remove()
            }
        }
        val indexOfFirst = musicListAdapter.data.indexOfFirst {
            it.musicName == musicBean.musicName && it.pathWithoutHttpPro == musicBean.pathWithoutHttpPro
        }
        if (indexOfFirst >= 0) {
            //列表里面有
        } else {
            musicListAdapter.data.add(0, musicBean)
        }
        musicListAdapter.notifyDataSetChanged()
        // The index is taken after the search rows were removed, so it fits the updated list: data
        // [search_a, x, y] with a bean equal to y gives [x, y] and returns 1, while a new bean
        // gives [bean, x, y] and returns 0.
        return if (indexOfFirst >= 0) indexOfFirst else 0
    }

    fun updateListStatus() {
        musicListAdapter.notifyDataSetChanged()
    }

    fun pageInitView() {
        // Bundle.getInt returns 0 for a missing key, so null here means only that the fragment has
        // no arguments at all.
        val catId = arguments?.getInt("cateId")
        if (catId == null) {
            showError()
            return
        }
        getMusicData(catId) { musicList: List<MusicBean>? ->
            // An answer that comes after the page left has no view to fill.
            if (!hasViewCreated()) return@getMusicData
            // An empty list is treated as a failure and shows the same error view as a network
            // error.
            if (musicList.isNullOrEmpty()) {
                showError()
            } else {
                requireView().findViewById<RecyclerView>(R.id.music_recycler_view).isVisible = true
                requireView().findViewById<LinearLayout>(R.id.music_load_error_container).isVisible =
                    false
                // The adapter edits its list and the beans' status in place, so each page takes
                // idle copies and the cache stays as the server sent it.
                musicListAdapter.setNewInstance(musicList.map { it.copy(status = PreviewStatus.Normal) }.toMutableList())
            }
        }
    }

    private fun showError() {
        requireView().findViewById<RecyclerView>(R.id.music_recycler_view).isVisible = false
        requireView().findViewById<LinearLayout>(R.id.music_load_error_container).isVisible = true
    }

    /**
     * Rows are matched by musicFlag, which stays the same on the idle copies, so every row for
     * that category and path takes the new status and is redrawn.
     */
    fun updateMusicStatusView(musicBean: MusicBean) {
        if (hasViewCreated()) {
            for (index in 0..musicListAdapter.data.size - 1) {
                val data = musicListAdapter.data[index]
                if (data.musicFlag == musicBean.musicFlag) {//更新UI存在的那一个
                    data.status = musicBean.status
                    musicListAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * The position must fall inside the data list, otherwise the list access throws.
     */
    fun getMusicBean(position: Int): MusicBean {
        return musicListAdapter.data[position]
    }

    fun scrollToPosition(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.music_recycler_view).scrollToPosition(position)
    }

    companion object {
        /**
         * Shared by all instances of this fragment and keyed by category id; an empty cached list
         * is fetched again.
         */
        private val cachedMusicData: MutableMap<Int, List<MusicBean>> = mutableMapOf()
        /**
         * A cache hit calls back at once on the calling thread; otherwise the callback runs when
         * the request ends, with the beans on success or null on error.
         */
        fun getMusicData(cateId: Int, callback: (List<MusicBean>?) -> Unit) {
            val localMusicData = cachedMusicData[cateId]
            if (localMusicData.isNullOrEmpty()) { //缓存为空，拉取接口
                RxManager().add(
                    ProduceCenterService.instance.pageCateBgm(cateId)
                        .subscribe(object :
                            BaseResponseSubscriber<MusicListResponseData>() {
                            override fun responseOnNext(t: MusicListResponseData) {
                                t.objs.forEach { musicBean ->
                                    musicBean.musicFlag = "${cateId}_${musicBean.musicPath}"
                                }
                                // The cache holds the same bean objects passed to the callback,
                                // which is why pageInitView works on copies.
                                cachedMusicData[cateId] = t.objs
                                callback.invoke(t.objs)
                            }

                            override fun responseOnError(message: String) {
                                super.responseOnError(message)
                                callback.invoke(null)
                            }
                        })
                )
            } else {
                callback.invoke(localMusicData)
            }
        }
    }
}
