/*
 * Presents a panel for turning text-to-speech on or off and choosing a voice. It loads voice
 * categories once into a cache in the companion object and shows them as a horizontal tab list
 * kept in step with a ViewPager of per-category VoiceSpeakerFragment pages. It previews a tapped
 * voice through TtsManager. show() must be called first to supply the current setting, listeners
 * and preview text; attaching to a window wires the clicks and rebuilds the tabs and pages.
 * Confirming passes the enable flag and chosen speaker to TtsSettingListener and hides the panel.
 */
package com.cytelix.core.widget.window.tts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.TtsSetting
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.http.VoiceCate
import com.cytelix.core.http.VoiceCategory
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.nui.TtsManager
import com.cytelix.core.util.justVibrate
import com.cytelix.core.widget.window.WindowVisibleListener
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module_base.util.ToastUtil
import com.cytelix.module_base.widget.recyclerview.CenterLayoutManager
import com.cytelix.module_base.widget.viewpager.BetterFragmentStatePagerAdapter
import com.cytelix.module_base.widget.viewpager.OnPageChangeListenerAdapter

class SettingTtsView : FrameLayout, VoiceListener, TtsManager.TTSPreviewListener {

    companion object {

        /**
         * Shared by every instance and filled only by getAllVoiceCates; it holds only categories
         * that kept at least one "aliyun" voice, in response order.
         */
        val voiceCategories = mutableListOf<VoiceCategory>()
        /**
         * Keyed by cateId; each list holds only that category's "aliyun" speakers, already tagged
         * with voiceFlag.
         */
        val voiceSpeakers = mutableMapOf<Int, MutableList<VoiceSpeaker>>()

        /**
         * Sends a request only while the cache is empty, otherwise runs callback at once. The
         * callback runs only from responseOnNext, so with no successful response it never runs.
         */
        fun getAllVoiceCates(callback: () -> Unit) {
            if (voiceCategories.isEmpty()) {
                RxManager().add(ProduceCenterService.instance.listAllCateVoices()
                    .subscribe(object : BaseResponseSubscriber<List<VoiceCate>>(){
                        override fun responseOnNext(t: List<VoiceCate>) {
                            // A request sent while another was pending gets the same list, so
                            // each answer refills the cache rather than appending to it.
                            voiceCategories.clear()
                            // Each category's voice list is replaced in place by its "aliyun"
                            // subset before it is cached.
                            t.forEach {
                                //过滤阿里云的
                                val aliYunVoices = it.voiceDatas.filter { voiceSpeaker ->
                                    voiceSpeaker.channel == "aliyun"
                                }.toMutableList()
                                aliYunVoices.forEach { voiceSpeaker ->
                                    //设置标签，为了校验选择是否一致
                                    voiceSpeaker.voiceFlag = it.cateId.toString() + "_$" + voiceSpeaker.voice
                                }
                                it.voiceDatas.clear()
                                it.voiceDatas.addAll(aliYunVoices)
                                // Categories left with no voices are dropped, so tab index, pager
                                // page and voiceCategories index all refer to the same category.
                                if(it.voiceDatas.isNotEmpty()) {
                                    voiceCategories.add(VoiceCategory(it.cateId, it.cateName))
                                    voiceSpeakers[it.cateId] = it.voiceDatas
                                }
                            }
                            callback()
                        }
                    }))
            } else {
                callback()
            }
        }

        /**
         * Answers at once from the cache; an unknown cateId gives a new empty list.
         */
        fun getVoice(cateId: Int, callback: (MutableList<VoiceSpeaker>) -> Unit) {
            callback(voiceSpeakers[cateId] ?: arrayListOf())
        }
    }

    inner class CategoryAdapter(layoutResId: Int, data: MutableList<VoiceCategory>) :
        BaseQuickAdapter<VoiceCategory, BaseViewHolder>(layoutResId, data) {

        override fun convert(helper: BaseViewHolder, item: VoiceCategory) {
            // Compares by cateId rather than by object, so a category from an earlier load still
            // shows as selected.
            val selected = item.cateId == selectedCategory?.cateId
            helper.setTextColorRes(R.id.voice_category_text, if (selected) R.color.white else R.color.c_616161)
            helper.setGone(R.id.voice_category_indicator, !selected)
            helper.setText(R.id.voice_category_text, item.cateName)
        }
    }

    private var ttsEnable = false
    private var mediaSections: List<MediaSection>? = null
    private var ttsSettingListener: TtsSettingListener? = null
    private var windowVisibleListener: WindowVisibleListener? = null
    private var selectedCategory: VoiceCategory? = null
    private var selectedVoiceSpeaker: VoiceSpeaker? = null
    private val categoryAdapter = CategoryAdapter(R.layout.layout_item_voice_category, mutableListOf())
    /**
     * One player for the panel; every preview, stop and status callback goes through it.
     */
    private val ttsManager = TtsManager(context)
    /**
     * Used to move preview status callbacks onto the main thread.
     */
    private var updateHandler = Handler(Looper.getMainLooper())

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        LayoutInflater.from(context).inflate(R.layout.window_setting_tts, this, true)
    }

    /**
     * When enabled, restores the saved speaker with its status reset to Normal, then looks up the
     * category holding a speaker with the same voiceFlag and jumps the pager there. If the cache
     * is still empty, nothing matches and the page stays put. return@forEach leaves only the
     * current lambda call, so the scan goes on through the remaining entries.
     */
    private fun setTtsSetting(initTtsSetting: TtsSetting, ttsSettingListener: TtsSettingListener) {
        ttsEnable = initTtsSetting.enable
        this.ttsSettingListener = ttsSettingListener
        setTTSEnableView()
        if (ttsEnable) {
            selectedVoiceSpeaker = initTtsSetting.voiceSpeaker
            val ttsVoiceSpeaker = selectedVoiceSpeaker
            if (ttsVoiceSpeaker != null) {
                updateCurrentVoiceSpeakerStatus(ttsVoiceSpeaker, PreviewStatus.Normal)
                var selectPosition = -1
                voiceSpeakers.forEach {
                    val findSpeaker = it.value.find { aliSpeaker ->
                        aliSpeaker.voiceFlag == ttsVoiceSpeaker.voiceFlag
                    }
                    if (findSpeaker != null) {
                        selectPosition = voiceCategories.indexOfFirst { category -> category.cateId == it.key }
                        if (selectPosition>=0){
                            findViewById<ViewPager>(R.id.tts_voice_view_pager).setCurrentItem(selectPosition,false)
                        }
                        return@forEach
                    }
                }
            }
        } else {
            // Disabled: clears the choice, goes back to the first page and refreshes that list so
            // no row stays marked.
            selectedVoiceSpeaker = null
            findViewById<ViewPager>(R.id.tts_voice_view_pager).setCurrentItem(0,false)
            getVoiceSpeakerFragment(0)?.updateListStatus()

        }
    }

    private fun setTTSEnableView() {
        findViewById<ImageView>(R.id.tts_switch).setImageResource(if (ttsEnable) R.mipmap.tts_open else R.mipmap.tts_close)
    }

    /**
     * Click wiring and a rebuild of the tabs and pager from the cache happen on each attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        initView()
    }

    /**
     * Notifies the visibility listener before hiding and always stops any preview.
     */
    fun close() {
        windowVisibleListener?.onWindowVisibleChange(false)
        visibility = View.GONE

        ttsManager.stopTtsPlay()
    }

    fun isShow() = visibility == View.VISIBLE
    /**
     * Stops playback only when a speaker is chosen.
     */
    fun pause(){
        if (selectedVoiceSpeaker != null){
            ttsManager.stopTtsPlay()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun show(ttsSetting: TtsSetting, mediaSections: List<MediaSection>, ttsSettingListener: TtsSettingListener, windowVisibleListener: WindowVisibleListener) {
        this.windowVisibleListener = windowVisibleListener
        this.windowVisibleListener?.onWindowVisibleChange(true)

        setTtsSetting(ttsSetting, ttsSettingListener)
        this.mediaSections = mediaSections
        previewText = generateTtsPreviewText()
        if (previewText.isNullOrBlank()) {
            previewText = "今天的天气真好啊，我想带你去晒太阳"
        }

        visibility = View.VISIBLE

        initVoiceCategoriesIfNecessary()
    }

    /**
     * True when at least one media section has a record section.
     */
    private fun hasRecords(): Boolean {
        return mediaSections?.firstOrNull {
            it.recordSections.isNotEmpty()
        } != null
    }

    private var previewText = ""

    /**
     * Joins every subtitle text, each followed by "。", and keeps at most the first 100 characters.
     * For subtitles "Hi" and "Yo" the result is "Hi。Yo。" (6 characters, kept whole). With no
     * sections the result is "".
     */
    private fun generateTtsPreviewText(): String {
        val ttsBuilder = StringBuilder()
        mediaSections?.forEach {
            it.recordSections.forEach { recordSection ->
                recordSection.recordSubtitles.forEach { recordSubtitle ->
                    ttsBuilder.append(recordSubtitle.text)
                    ttsBuilder.append("。")
                }
            }
        }
        previewText = ttsBuilder.toString().substring(0, Math.min(ttsBuilder.length, 100))
        return previewText
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initVoiceCategoriesIfNecessary(init: Boolean = false) {
        if (init || voiceCategories.isEmpty()) {
            getAllVoiceCates {
                if (voiceCategories.isNotEmpty()) {
                    selectedCategory = voiceCategories[0]
                    categoryAdapter.setNewInstance(voiceCategories)

                    val vp = findViewById<ViewPager>(R.id.tts_voice_view_pager)
                    // The FragmentManager is null when the context is not a FragmentActivity.
                    vp.adapter = VoiceSpeakerViewPagerAdapter((context as? FragmentActivity)?.supportFragmentManager)
                }
            }
        }
    }

    private fun initView() {
        // A tap on the panel outside its controls confirms without the empty-record toast.
        setOnClickListener { onConfirm(false) }
        findViewById<RecyclerView>(R.id.tts_category_recycler_view).layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.tts_category_recycler_view).adapter = categoryAdapter
        categoryAdapter.setOnItemClickListener { _, _, position ->
            selectPosition(position)
        }

        initVoiceCategoriesIfNecessary(true)

        // Pages within two of the current one stay alive, so status updates can reach them.
        findViewById<ViewPager>(R.id.tts_voice_view_pager).offscreenPageLimit = 2
        findViewById<ViewPager>(R.id.tts_voice_view_pager).addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                selectPosition(position)
            }
        })

        // The switch can only turn TTS off; tapping a speaker is what turns it back on.
        findViewById<ImageView>(R.id.tts_switch).setOnClickListener {

            if (ttsEnable) {
                ttsEnable = false
                setTTSEnableView()

                if (selectedVoiceSpeaker != null) {
                    ttsManager.stopTtsPlay()
                }
                selectedVoiceSpeaker = null
            }
        }

        findViewById<TextView>(R.id.tts_cancel).setOnClickListener {
            context?.run { justVibrate(this,30) }
            close()
        }
        findViewById<TextView>(R.id.tts_confirm).setOnClickListener {
            onConfirm()
        }
    }

    /**
     * With recordings present, reports the setting, closes and sends a click event carrying the
     * voice name, or "" when none is chosen. Without recordings, nothing is reported; the toast
     * shows only for a chosen speaker on the button path.
     */
    private fun onConfirm(toastEmptyRecord:Boolean = true) {
        context?.run { justVibrate(this,30) }
        if (hasRecords()) {
            ttsSettingListener?.onTtsConfirm(ttsEnable, selectedVoiceSpeaker)
            close()
            bizTypeAndObjectTypeReport(BizTypeAndObjectType("voiceChangerButton", "buttonClick"),
                "speekPage",
                mapOf("voiceMode" to (selectedVoiceSpeaker?.voice ?: "")))
        } else {
            if (selectedVoiceSpeaker != null && toastEmptyRecord) {
                ToastUtil.showToast("请先添加录制，再使用变声")
            }
            close()
        }
    }



    /**
     * Reached from both tab clicks and page changes. setCurrentItem below fires onPageSelected,
     * which calls back here, and the same-category check ends that loop.
     */
    private fun selectPosition(position: Int) {
        val category = categoryAdapter.data[position]
        val cateId = category.cateId
        //相同点所在位置直接返回
        if (selectedCategory != null && cateId == selectedCategory!!.cateId) return

        selectedCategory = category
        findViewById<RecyclerView>(R.id.tts_category_recycler_view).scrollToPosition(position)
        categoryAdapter.notifyDataSetChanged()

        findViewById<ViewPager>(R.id.tts_voice_view_pager).setCurrentItem(position)
        getVoiceSpeakerFragment(position)?.updateListStatus()
    }

    /**
     * Null until the pager adapter is set or while the page has no registered fragment.
     */
    private fun getVoiceSpeakerFragment(position: Int): VoiceSpeakerFragment? {
        return (findViewById<ViewPager>(R.id.tts_voice_view_pager).adapter as? VoiceSpeakerViewPagerAdapter)?.getRegisteredFragment(position) as? VoiceSpeakerFragment
    }

    /**
     * A tap enables TTS. Tapping the selected speaker again stops it when its status is not Normal
     * and replays it when it is Normal. Tapping a different speaker resets the previous one to
     * Normal, selects the new one and plays it.
     */
    override fun onClickVoiceSpeaker(voiceSpeaker: VoiceSpeaker) {
        if (!ttsEnable) {
            ttsEnable = true
            setTTSEnableView()
        }

        var needPlay = true
        val selectedSpeaker = selectedVoiceSpeaker
        if (voiceSpeaker.voiceFlag == selectedSpeaker?.voiceFlag) {
            if (selectedVoiceSpeaker?.status != PreviewStatus.Normal) {
                ttsManager.stopTtsPlay()
                needPlay = false
            }
        } else {
            val lastVoiceSpeaker = selectedVoiceSpeaker
            selectedVoiceSpeaker = voiceSpeaker
            if (lastVoiceSpeaker != null) {
                updateCurrentVoiceSpeakerStatus(lastVoiceSpeaker, PreviewStatus.Normal)
            }
            updateCurrentVoiceSpeakerStatus(voiceSpeaker, PreviewStatus.Normal)
        }

        if (needPlay) {
            ttsManager.playTtsVoice(voiceSpeaker.voice, previewText, this)
        }
    }

    /**
     * Callbacks may arrive off the main thread; posting keeps fragment view updates on the UI
     * thread. The speaker is captured when the callback arrives, not when the post runs.
     */
    override fun onPreviewStatusChanged(previewStatus: PreviewStatus) {
        Log.e("previewStatus","onPreviewStatusChanged: $previewStatus , selectedVoiceSpeaker = ${selectedVoiceSpeaker?.name} ， thread = ${Thread.currentThread().name}")
        selectedVoiceSpeaker?.run {
            updateHandler.post {
                updateCurrentVoiceSpeakerStatus(this,previewStatus)
            }
        }
    }

    /**
     * Each registered page is asked to refresh this speaker, because the panel does not track
     * which page shows it.
     */
    private fun updateCurrentVoiceSpeakerStatus(voiceSpeaker: VoiceSpeaker, previewStatus: PreviewStatus) {
        voiceSpeaker.status = previewStatus
        val size = categoryAdapter.data.size
        if (size > 0) {
            for (i in 0 until size) {
                getVoiceSpeakerFragment(i)?.updateVoiceSpeakerStatusView(voiceSpeaker)
            }
        }
    }

    override fun selectedVoiceSpeaker(): VoiceSpeaker? {
        return selectedVoiceSpeaker
    }

    /**
     * The page count follows the tab data, so pages and tabs line up by position.
     */
    inner class VoiceSpeakerViewPagerAdapter(fm: FragmentManager?) : BetterFragmentStatePagerAdapter(fm) {
        override fun pageCount(): Int {
            return categoryAdapter.data.size
        }

        override fun createFragment(position: Int): Fragment {
            val data = categoryAdapter.data[position]
            val args = Bundle()
            // The fragment receives its category only through the "cateId" argument.
            args.putInt("cateId", data.cateId)
            return VoiceSpeakerFragment().apply {
                arguments = args
                voiceListener = this@SettingTtsView
            }
        }

        /**
         * Drops the listener so a destroyed fragment no longer holds a reference to this view.
         */
        override fun onFragmentDestroy(fragment: Fragment, position: Int) {
            super.onFragmentDestroy(fragment, position)
            (fragment as? VoiceSpeakerFragment)?.voiceListener = null
        }
    }
}
