/*
 * Implements an overlay for choosing background music. It loads music categories from
 * ProduceCenterService, shows them as a horizontal tab strip plus a pager with one
 * MusicListFragment per category, and previews tracks through an AudioPlayer whose messages come
 * back to handleMessage. selectedMusic, selectedCategory, musicEnable and
 * selectedMusicClipStartTimeUs are shared by the click handlers, the search and clip sub-views and
 * the player callbacks. show must set the view up before use. close hides the view, pauses the
 * preview, resets its status, and then reports the track, clip start and volume to
 * musicSettingListener only when confirm is true.
 */
package com.cytelix.core.widget.window.music

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.bean.BgMusicSetting
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.MusicCategory
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.mediacodec.AudioPlayer
import com.cytelix.core.util.checkNetWorkAvailable
import com.cytelix.core.util.justVibrate
import com.cytelix.core.widget.adapter.OnSeekBarChangeListenerAdapter
import com.cytelix.core.widget.window.WindowVisibleListener
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module_base.widget.recyclerview.CenterLayoutManager
import com.cytelix.module_base.widget.viewpager.BetterFragmentStatePagerAdapter
import com.cytelix.module_base.widget.viewpager.OnPageChangeListenerAdapter
import kotlinx.android.synthetic.main.background_music_setting_view.view.*

class BackgroundMusicSettingView : FrameLayout, MusicListListener, Handler.Callback {
    // Receives true from show and false from close, so the host can react to the overlay appearing
    // or disappearing.
    var windowVisibleListener: WindowVisibleListener? = null

    // Called with onChooseMusicConfirm only from close(true, ...); cancel and back paths never
    // reach it.
    var musicSettingListener: MusicSettingListener? = null

    // Holds the category request subscription; show adds another request when the first one
    // produced no categories.
    var rxManager: RxManager = RxManager()

    // Track currently chosen or previewing; tracks are matched by musicFlag, and turning the
    // switch off sets this to null, which close then reports as no music.
    var selectedMusic: MusicBean? = null
    // 记录剪辑开始时间
    var selectedMusicClipStartTimeUs = 0
    //记录选中的分类
    var selectedCategory: MusicCategory? = null

    // Its data list is the only source of categories: the pager's page count and page indexes
    // follow it, so page n always shows category n.
    var categoryAdapter = CategoryAdapter(R.layout.layout_item_music_category, mutableListOf())

    // The switch can only turn music off; it is turned back on by clicking a track in
    // onClickMusicBean.
    private var musicEnable = false

    // Handler(this) routes AudioPlayer messages to handleMessage; it must be declared before
    // musicPlayer because property initializers run in order and the player needs it at
    // construction.
    private val musicPlayerHandler = Handler(this)
    internal val musicPlayer = AudioPlayer(context, musicPlayerHandler)
    // All three constructors share the same body; a change to the wiring must be made in each of
    // them.
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.background_music_setting_view, this, true)
        music_category_recycler_view.layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        music_category_recycler_view.adapter = categoryAdapter

        // Asynchronous: the pager adapter is only set once categories arrive, so
        // getMusicListFragment returns null until then.
        initMusicCategory()

        // Swipes and tab taps both go through selectPosition, which keeps the strip and pager in
        // sync; its early return ends the loop when its own setCurrentItem fires onPageSelected
        // again.
        music_voice_view_pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        categoryAdapter.setOnItemClickListener { adapter, view, position ->
            selectPosition(position)
        }

        music_switch.setOnClickListener {
            // Acts only when music is on; a tap while off does nothing.
            if (musicEnable) {
                musicEnable = false

                setMusicEnableView()
                volume_setting_container.visibility = View.GONE

                // The preview is stopped and its row reset before selectedMusic is cleared,
                // otherwise the old row would keep showing a playing state.
                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                //切换开关要去除之前选中状态
                selectedMusic = null
            }
        }

        // Closes without reporting, so the previously applied setting stays as it was.
        music_cancel.setOnClickListener {
            context?.justVibrate(30L)

            close(false)
        }

        music_confirm.setOnClickListener {
            context?.justVibrate(30L)

            close(true,selectedMusicClipStartTimeUs)
        }

        // Tapping the dimmed area outside the content confirms, just like the confirm button.
        setOnClickListener {
            context?.justVibrate(30L)

            close(true,selectedMusicClipStartTimeUs)
        }
        //为了拦截穿透  屏蔽点击事件
        content_container.setOnClickListener { }
        //为了拦截穿透  屏蔽点击事件
        volume_setting_container.setOnClickListener { }

        music_search_view.searchMusicListener = (object : MusicSearchView.SearchMusicListener {

            override fun onMusicVolumeChange(volume: Int) {
                music_volume_seek_bar.progress = volume
            }

            // A null result is ignored and the overlay stays open. The result is put into the
            // first category and its musicFlag is copied from the list entry, so later clicks
            // match that row. runCatching swallows any failure from the fragment, so close still
            // runs.
            override fun onMusicConfirm(musicBean: MusicBean?,clipStartTimeUs:Int) {
                if (musicBean != null) {
                    selectedMusic = musicBean
                    //跳转至第一个分类
                    music_voice_view_pager.setCurrentItem(0, false)
                    //将搜索结果插入第一个分类并定位
                    kotlin.runCatching {
                        val musicListFragment = getMusicListFragment(0)
                        if (musicListFragment != null) {
                            val selectedPosition =
                                musicListFragment.insertSearchMusic(musicBean)
                            musicListFragment.scrollToPosition(selectedPosition)
                            musicBean.musicFlag = musicListFragment.getMusicBean(selectedPosition).musicFlag
                        }

                    }

                    // Uses the clip start chosen inside search, not selectedMusicClipStartTimeUs.
                    close(true,clipStartTimeUs)
                }
            }

            override val musicClipView: MusicClipView get() {
                return music_clip_view
            }

            // The main controls are hidden while the clip editor is showing and restored when it
            // hides.
            override fun onClipVisibleChange(visible: Boolean) {
                if (visible) {
                    content_group.visibility = View.GONE
                } else {
                    content_group.visibility = View.VISIBLE
                }
            }
        })
        // Only with network: the preview is paused first so two players don't overlap, and the
        // search opens with the current volume.
        music_search.setOnClickListener {
            checkNetWorkAvailable{
                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                //呼出输入窗体
                music_search_view.show(music_volume_seek_bar.progress)
            }
        }

        music_volume_seek_bar.setOnSeekBarChangeListener(object :
            OnSeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)

                // Seek progress is turned into a fraction for the player, so a progress of 60 sets
                // 0.6 and the label reads 60%.
                musicPlayer.changeVolume(progress / 100f)
                volume_text.text = "$progress%"
            }
        })
    }

    // Same body as the one-argument constructor; keep them in step.
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs) {

        LayoutInflater.from(context).inflate(R.layout.background_music_setting_view, this, true)
        music_category_recycler_view.layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        music_category_recycler_view.adapter = categoryAdapter

        initMusicCategory()

        music_voice_view_pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        categoryAdapter.setOnItemClickListener { adapter, view, position ->
            selectPosition(position)
        }

        music_switch.setOnClickListener {
            if (musicEnable) {
                musicEnable = false

                setMusicEnableView()
                volume_setting_container.visibility = View.GONE

                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                //切换开关要去除之前选中状态
                selectedMusic = null
            }
        }

        music_cancel.setOnClickListener {
            context?.justVibrate(30L)

            close(false)
        }

        music_confirm.setOnClickListener {
            context?.justVibrate(30L)

            close(true,selectedMusicClipStartTimeUs)
        }

        setOnClickListener {
            context?.justVibrate(30L)

            close(true,selectedMusicClipStartTimeUs)
        }
        //为了拦截穿透  屏蔽点击事件
        content_container.setOnClickListener { }
        //为了拦截穿透  屏蔽点击事件
        volume_setting_container.setOnClickListener { }

        music_search_view.searchMusicListener = (object : MusicSearchView.SearchMusicListener {

            override fun onMusicVolumeChange(volume: Int) {
                music_volume_seek_bar.progress = volume
            }

            override fun onMusicConfirm(musicBean: MusicBean?,clipStartTimeUs:Int) {
                if (musicBean != null) {
                    selectedMusic = musicBean
                    //跳转至第一个分类
                    music_voice_view_pager.setCurrentItem(0, false)
                    //将搜索结果插入第一个分类并定位
                    kotlin.runCatching {
                        val musicListFragment = getMusicListFragment(0)
                        if (musicListFragment != null) {
                            val selectedPosition =
                                musicListFragment.insertSearchMusic(musicBean)
                            musicListFragment.scrollToPosition(selectedPosition)
                            musicBean.musicFlag = musicListFragment.getMusicBean(selectedPosition).musicFlag
                        }

                    }

                    close(true,clipStartTimeUs)
                }
            }

            override val musicClipView: MusicClipView get() {
                return music_clip_view
            }

            override fun onClipVisibleChange(visible: Boolean) {
                if (visible) {
                    content_group.visibility = View.GONE
                } else {
                    content_group.visibility = View.VISIBLE
                }
            }
        })
        music_search.setOnClickListener {
            checkNetWorkAvailable{
                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)

                //呼出输入窗体
                music_search_view.show(music_volume_seek_bar.progress)
            }
        }

        music_volume_seek_bar.setOnSeekBarChangeListener(object :
            OnSeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                musicPlayer.changeVolume(progress / 100f)
                volume_text.text = "$progress%"
            }
        })
    }

    // Same body as the other constructors; keep them in step.
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.background_music_setting_view, this, true)
        music_category_recycler_view.layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        music_category_recycler_view.adapter = categoryAdapter

        initMusicCategory()

        music_voice_view_pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        categoryAdapter.setOnItemClickListener { adapter, view, position ->
            selectPosition(position)
        }

        music_switch.setOnClickListener {
            if (musicEnable) {
                musicEnable = false

                setMusicEnableView()
                volume_setting_container.visibility = View.GONE

                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                //切换开关要去除之前选中状态
                selectedMusic = null
            }
        }

        music_cancel.setOnClickListener {
            context?.justVibrate(30L)
            close(false)
        }

        music_confirm.setOnClickListener {
            context?.justVibrate(30L)
            close(true,selectedMusicClipStartTimeUs)
        }

        setOnClickListener {
            context?.justVibrate(30L)
            close(true,selectedMusicClipStartTimeUs)
        }
        //为了拦截穿透  屏蔽点击事件
        content_container.setOnClickListener { }
        //为了拦截穿透  屏蔽点击事件
        volume_setting_container.setOnClickListener { }

        //绑定搜索音乐回调
        music_search_view.searchMusicListener = (object : MusicSearchView.SearchMusicListener {

            override fun onMusicVolumeChange(volume: Int) {
                music_volume_seek_bar.progress = volume
            }
            //选中搜索音乐
            override fun onMusicConfirm(musicBean: MusicBean?,clipStartTimeUs:Int) {
                if (musicBean != null) {
                    selectedMusic = musicBean
                    //跳转至第一个分类
                    music_voice_view_pager.setCurrentItem(0, false)
                    //将搜索结果插入第一个分类并定位
                    kotlin.runCatching {
                        val musicListFragment = getMusicListFragment(0)
                        if (musicListFragment != null) {
                            val selectedPosition =
                                musicListFragment.insertSearchMusic(musicBean)
                            musicListFragment.scrollToPosition(selectedPosition)
                            musicBean.musicFlag = musicListFragment.getMusicBean(selectedPosition).musicFlag
                        }
                    }

                    close(true,clipStartTimeUs)
                }
            }

            override val musicClipView: MusicClipView get() {
                return music_clip_view
            }

            override fun onClipVisibleChange(visible: Boolean) {
                if (visible) {
                    content_group.visibility = View.GONE
                } else {
                    content_group.visibility = View.VISIBLE
                }
            }
        })

        music_search.setOnClickListener {
            checkNetWorkAvailable{
                //暂停播放
                musicPlayer.pause()
                //去除状态停播状态
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)

                //呼出输入窗体
                music_search_view.show(music_volume_seek_bar.progress)
            }
        }

        music_volume_seek_bar.setOnSeekBarChangeListener(object :
            OnSeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                //调节音量
                musicPlayer.changeVolume(progress / 100f)
                volume_text.text = "$progress%"
            }
        })
    }

    private fun selectPosition(position: Int) {
        // The position indexes categoryAdapter.data, which is also the pager's page order.
        val category = categoryAdapter.data[position]
        // Reselecting the current category returns at once; this stops the re-entry from
        // setCurrentItem below.
        if (category.cateId == selectedCategory?.cateId) {
            return
        }
        selectedCategory = category
        music_category_recycler_view.smoothScrollToPosition(position)

        // Redraws every tab so the old highlight is cleared and the new one is drawn from
        // selectedCategory.
        categoryAdapter.notifyDataSetChanged()
        music_voice_view_pager.setCurrentItem(position)
        // Lets the newly shown page refresh its rows; skipped when the page has not been created
        // yet.
        getMusicListFragment(position)
            ?.updateListStatus()
    }

    private fun initMusicCategory() {
        rxManager.add(
            ProduceCenterService.instance.getAllBgmCates()
                .subscribe(object : BaseResponseSubscriber<List<MusicCategory>>(true) {
                    // An empty list leaves the adapter empty, so the next show retries.
                    // selectedCategory is set before setNewInstance so the first tab draws
                    // highlighted, and the pager is created last because its page count reads this
                    // data.
                    override fun responseOnNext(t: List<MusicCategory>) {
                        if (t.isNotEmpty()) {
                            selectedCategory = t[0]
                            categoryAdapter.setNewInstance(t.toMutableList())
                            initMusicViewPager()
                        }
                    }
                })
        )
    }

    // Returns null when the pager adapter is not yet set or the page is not a MusicListFragment.
    private fun getMusicListFragment(position: Int): MusicListFragment? {
        return (music_voice_view_pager.adapter as? MusicListViewPagerAdapter)
            ?.getRegisteredFragment(position) as? MusicListFragment
    }

    // The fragment manager comes from the context only when it is a FragmentActivity; otherwise
    // null is passed to the adapter.
    private fun initMusicViewPager() {
        music_voice_view_pager.adapter =
            MusicListViewPagerAdapter(
                (context as? FragmentActivity)
                    ?.supportFragmentManager
            )
    }

    // Restores the overlay from a saved setting and volume. The category load is retried if the
    // earlier one gave nothing.
    fun show(musicSetting: BgMusicSetting, volume: Int) {
        if (categoryAdapter.data.isEmpty()) {
            initMusicCategory()
        }

        visibility = VISIBLE
        //通知窗口已显示
        windowVisibleListener?.onWindowVisibleChange(true)

        musicEnable = musicSetting.enable
        setMusicEnableView()
        music_volume_seek_bar.progress = volume
        // Set directly as well, because the seek bar listener does not fire when the progress
        // value is unchanged.
        musicPlayer.changeVolume(volume / 100f)
        volume_setting_container.visibility = if (musicEnable) View.VISIBLE else View.GONE
        if (musicSetting.enable) {
            selectedMusic = musicSetting.musicBean
            selectedMusicClipStartTimeUs = musicSetting.clipStartTimeUs
            // The restored track starts in the Normal state, since nothing is previewing yet.
            updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
        } else {
            // A track picked in a cancelled session is dropped, so confirming keeps music off.
            selectedMusic = null
            selectedMusicClipStartTimeUs = 0
            // Goes back to the first category and scrolls it to the top when music is off.
            music_voice_view_pager.setCurrentItem(0, false)
            getMusicListFragment(0)?.scrollToPosition(0)
        }
    }

    // clipStartTimeUs defaults to 0, which is what the cancel and back paths pass.
    fun close(confirm: Boolean,clipStartTimeUs: Int=0) {
        // Hidden first so that a PREPARED message arriving later sees GONE and pauses instead of
        // playing.
        visibility = GONE

        musicPlayer.pause()
        //去除状态停播状态
        updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)

        //通知窗口已隐藏
        windowVisibleListener?.onWindowVisibleChange(false)

        // selectedMusic may be null here when the switch turned music off; the listener then
        // receives null along with the clip start and the seek bar volume.
        if (confirm) {
            musicSettingListener?.onChooseMusicConfirm(
                selectedMusic,
                clipStartTimeUs,
                music_volume_seek_bar.progress
            )
        }
    }

    fun isShow(): Boolean {
        return visibility == VISIBLE
    }

    fun onBackPressed(): Boolean {
        // Closes the innermost layer first, clip editor then search then the overlay itself; false
        // means nothing was open and the caller should handle back.
        return when {
            music_clip_view.isShow() -> {
                music_clip_view.close(false)
                true
            }
            music_search_view.isShow -> {
                music_search_view.closeByBackPressed()
                true
            }
            isShow() -> {
                close(false)
                true
            }
            else -> false
        }
    }

    fun pauseMusicPlay() {
        musicPlayer.pause()
        //去除状态停播状态
        updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
        // Also pauses the search view's own playback, which this view's player does not cover.
        music_search_view.pauseMusicPlay()
    }

    // Lets list fragments ask which track to draw as selected.
    override fun selectedMusicBean(): MusicBean? {
        return selectedMusic
    }

    override fun onClickMusicBean(musicBean: MusicBean) {
        // Requires network. Clicking the selected track while it is Loading or Playing pauses it
        // (a toggle). Clicking it while Normal replays it from the stored clip start. Clicking
        // another track resets the clip start to 0, returns the old row to Normal and previews the
        // new one.
        checkNetWorkAvailable {
            var needStartPlayNewMusic = true
            if (!musicEnable) {
                musicEnable = true

                setMusicEnableView()
                volume_setting_container.visibility = View.VISIBLE
            }
            if (musicBean.musicFlag == selectedMusic?.musicFlag) {
                if (selectedMusic?.status != PreviewStatus.Normal) {
                    needStartPlayNewMusic = false

                    musicPlayer.pause()
                    updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                }
            } else {
                selectedMusicClipStartTimeUs = 0

                val oldMusic = selectedMusic
                selectedMusic = musicBean
                oldMusic?.let {
                    updateCurrentMusicStatus(it, PreviewStatus.Normal)
                }
            }
            if (needStartPlayNewMusic) {
                // Loading is shown until the player sends PREPARED, which handleMessage turns into
                // Playing.
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Loading)

                selectedMusic?.let {
                    musicPlayer.loopPlayUrl(it.musicPath,selectedMusicClipStartTimeUs/1000)
                }
            }
        }
    }

    override fun onClickMusicClip(musicBean: MusicBean) {
        checkNetWorkAvailable {
            //暂停播放
            musicPlayer.pause()
            //去除状态停播状态
            updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
            //剪辑场景，隐藏全部控制视图
            content_group.visibility = View.GONE
            // The clip editor drives the same musicPlayer, so its progress and completion reach it
            // through handleMessage; confirming a clip closes the overlay with the clip start it
            // chose.
            music_clip_view.show(
                object : MusicClipView.MusicClipListener {
                    override fun clipConfirm(confirmClip: Boolean,clipConfirmUs:Int) {
                        content_group.visibility = View.VISIBLE
                        if (confirmClip) {
                            close(true,clipConfirmUs)
                        }
                    }
                },
                musicBean,
                musicPlayer,
                selectedMusicClipStartTimeUs
            )
        }
    }

    internal fun updateCurrentMusicStatus(musicBean: MusicBean?, musicStatus: PreviewStatus) {
        // Status changes are ignored while the clip editor is showing, including the resets that
        // come before it opens.
        if (music_clip_view.isShow()) {
            return
        }
        // The bean's status is changed in place, then every created category page is asked to
        // redraw it, since the same track may appear on more than one page.
        if (musicBean != null) {
            musicBean.status = musicStatus

            categoryAdapter.data.forEachIndexed { index, _ ->
                getMusicListFragment(index)
                    ?.updateMusicStatusView(musicBean)
            }
        }
    }

    private fun setMusicEnableView() {
        // The switch icon reflects musicEnable; call this after every change to it.
        music_switch.setImageResource(if (musicEnable) R.mipmap.tts_open else R.mipmap.tts_close)
    }

    // 处理 AudioPlayer 回传的播放消息
    override fun handleMessage(msg: Message): Boolean {
        // Returns true for every message, so all of them are treated as handled here.
        when (msg.what) {
            // arg1 carries the play position and is only used to move the clip editor's timeline.
            AudioPlayer.HANDLER_PROGRESS -> {
                if (music_clip_view.isShow()) {
                    //剪辑过程中更新时间轴
                    music_clip_view.updatePlayProgress(msg.arg1)
                }
            }
            AudioPlayer.HANDLER_COMPLETE -> {
                if (music_clip_view.isShow()) {
                    music_clip_view.playBgmComplete()
                }
            }
            // A track can finish loading after the overlay was closed or search was opened; in
            // that case it is paused and reset instead of being marked as playing.
            AudioPlayer.HANDLER_PREPARED -> if (visibility != GONE
                && !music_search_view.isShow) {
                    //窗口可见且未打开搜索，标记为播放中
                    updateCurrentMusicStatus(selectedMusic, PreviewStatus.Playing)
                } else {
                    //窗口已隐藏或搜索界面打开，停止播放
                    musicPlayer.pause()
                    updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
                }
            // A failed load returns the row to Normal so it stops showing Loading.
            AudioPlayer.HANDLER_ERROR -> updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
        }
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the player when the view leaves the window so playback does not continue without
        // it.
        musicPlayer.stop()
    }

    // Inner class so convert can read selectedCategory; the tab is highlighted when its cateId
    // matches.
    inner class CategoryAdapter constructor(layoutResId: Int, data: MutableList<MusicCategory>) :
        BaseQuickAdapter<MusicCategory, BaseViewHolder>(
            layoutResId,
            data
        ) {
        override fun convert(holder: BaseViewHolder, item: MusicCategory) {
            val isSelected = item.cateId == selectedCategory?.cateId
            holder.setTextColorRes(
                R.id.music_category_text,
                if (isSelected) R.color.white else R.color.c_616161
            )
            holder.setGone(R.id.music_category_indicator, !isSelected)
            holder.setText(R.id.music_category_text, item.cateName)
        }
    }

    // One page per category, indexed like categoryAdapter.data.
    inner class MusicListViewPagerAdapter(fm: FragmentManager?) : BetterFragmentStatePagerAdapter(fm) {
        override fun pageCount(): Int {
            return categoryAdapter.data.size
        }

        override fun createFragment(position: Int): Fragment {
            val musicCategory = categoryAdapter.data[position]
            val bundle = Bundle()
            // The fragment gets its category through the "cateId" argument and reports clicks back
            // to this view through musicListener.
            bundle.putInt("cateId", musicCategory.cateId)

            val fragment = MusicListFragment()
            fragment.arguments = bundle
            fragment.musicListener = this@BackgroundMusicSettingView
            return fragment
        }

        /**
         * Clears the listener so a destroyed fragment no longer calls back into this view.
         */
        override fun onFragmentDestroy(fragment: Fragment, position: Int) {
            super.onFragmentDestroy(fragment, position)
            (fragment as? MusicListFragment)
                ?.musicListener = null
        }
    }
}
