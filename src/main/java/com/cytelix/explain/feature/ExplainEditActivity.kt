/*
 * Hosts an editing screen where each media section is a page in a ViewPager built by
 * EditPageAdapter, with an indicator strip, side operation buttons, TTS voice change, subtitle
 * editing and background music. onCreate takes ExplainData from saved state or the intent, puts
 * its sections into mediaSections and copies its settings into one editSettings object. That
 * object is passed to the page adapter, the side view and any MusicDecodeTask. selectedPosition
 * names the current page, and most callbacks act on the fragment at that position. Saved state,
 * drafts, export and the exit check all build a new ExplainData from mediaSections and
 * editSettings.
 */
package com.cytelix.explain.feature

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.cytelix.album.matisse.expand.MediaSelectionSpec
import com.cytelix.album.matisse.expand.MediaSelectionSpec.MediaEnableAddListener
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.core.bean.BgMusicSetting
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.dispatcher.ThumbnailCacheDispatcher
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.download.MediaMaterialDownloader
import com.cytelix.core.draft.DraftInstance
import com.cytelix.core.edit.EditActivityCallbackListener
import com.cytelix.core.edit.adapter.EditPageAdapter
import com.cytelix.core.edit.fragment.EditCameraFragment
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.mediacodec.MusicDecodeTask
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.nui.TtsGenerator.Companion.TtsGenerateListener
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.checkNetWorkAvailable
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.widget.SideOperationView.SideOperationListener
import com.cytelix.core.widget.subtitle.SubtitleEditView.SubtitleEditListener
import com.cytelix.core.widget.window.ConfirmWindow
import com.cytelix.core.widget.window.MusicDownloadWindow
import com.cytelix.core.widget.window.WindowVisibleListener
import com.cytelix.core.widget.window.music.MusicSettingListener
import com.cytelix.core.widget.window.tts.TtsGenerateLoadingView.TtsGenerateLoadingListener
import com.cytelix.core.widget.window.tts.TtsSettingListener
import com.cytelix.explain.R
import com.cytelix.explain.widget.ADD_SECTION_TYPE_ALBUM
import com.cytelix.explain.widget.ADD_SECTION_TYPE_CAMERA
import com.cytelix.explain.widget.AddSectionWindow
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module_base.extends_.clickWithTrigger
import com.cytelix.module_base.imageloader.ImageLoader
import com.cytelix.module_base.util.CommonUtil
import com.cytelix.module_base.util.FragmentUtils
import com.cytelix.module_base.util.ToastUtil
import com.cytelix.module_base.widget.viewpager.OnPageChangeListenerAdapter
import com.cytelix.explain.adapter.IndicatorAdapter
import kotlinx.android.synthetic.main.activity_explain_edit.*
import org.jetbrains.anko.startActivity

/**
 * Implements the listener interfaces so that child views, page fragments, the album picker and
 * TtsGenerator can call back into it. Every listener method reads or changes the shared
 * mediaSections and editSettings.
 */
class ExplainEditActivity : AppCompatActivity(), SideOperationListener, EditActivityCallbackListener,
    MediaEnableAddListener, TtsSettingListener, TtsGenerateListener, TtsGenerateLoadingListener, WindowVisibleListener, MusicSettingListener {

    /**
     * Together with fragmentAutoPreparedPosition this forms a one-shot flag:
     * needPreparedWhenFragmentViewCreated answers true once, for that one position. Starting at
     * false and 0 means the first page is prepared on first open; addMediaSections arms the flag
     * again.
     */
    private var fragmentAutoPrepared = false
    private var fragmentAutoPreparedPosition = 0
    var viewPagerAdapter: EditPageAdapter? = null
    /**
     * Starts empty and receives mediaSections only when there is more than one section.
     */
    private var indicatorAdapter = IndicatorAdapter(data = ArrayList())
    /**
     * The one list behind the pager, the indicator, drafts and export. Sections are only appended,
     * never removed here.
     */
    private val mediaSections = mutableListOf<MediaSection>()
    /**
     * Null while no background music is set up; it is released and replaced when the music file
     * changes.
     */
    private var musicDecodeTask: MusicDecodeTask? = null
    /**
     * Set by the page change listener and by addMediaSections.
     */
    var selectedPosition = 0
    private val TAG = this.javaClass.simpleName
    var editSettings = EditSettings()
    /**
     * True between onResume and onPause. ttsGenerateCompleteFromAction reads it so it does not
     * resume a page while the activity is in the background.
     */
    private var isResume = false
    /**
     * Makes the first onResume return early, so the camera check runs only on later resumes.
     */
    private var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes enableAdd decide what the album picker may add. onStop and onDestroy clear it only
        // while it still points at this instance.
        MediaSelectionSpec.mediaEnableAddListener = this
        RecordManager.get()
        CommonUtil.keepScreenOn(this)
        setContentView(R.layout.activity_explain_edit)
        Log.e(TAG, "onCreate , savedInstanceState = $savedInstanceState ")
        // After recreation the fragment manager brings back the old page fragments; removing them
        // lets the new EditPageAdapter create its pages fresh.
        if (savedInstanceState != null) {
            FragmentUtils.removeAll(this.supportFragmentManager)
        }
        // Saved state wins over the intent, so edits made before recreation are kept.
        val explainData = savedInstanceState?.getParcelable<ExplainData>("explainData")
            ?: intent.getParcelableExtra<ExplainData>("explainData")
        explainData ?: run {
            finish()
            return
        }
        mediaSections.addAll(explainData.mediaSections)
        // Fields are copied into the existing editSettings object rather than replacing it, so the
        // instance stays the same one this activity created.
        editSettings.volumeSetting = explainData.editSettings.volumeSetting
        editSettings.subtitleSetting = explainData.editSettings.subtitleSetting
        editSettings.ttsSetting = explainData.editSettings.ttsSetting
        editSettings.bgMusicSetting = explainData.editSettings.bgMusicSetting
        // A restored music choice is downloaded first if it is not cached, then started through
        // setBackgroundMusic.
        editSettings.bgMusicSetting.musicBean?.run {
            this@ExplainEditActivity.prepareMusic(this) {
                this@ExplainEditActivity.setBackgroundMusic(editSettings.bgMusicSetting)
            }
        }
        side_operation_view.editSettings = editSettings
        side_operation_view.setSideOperationListener(this, this)
        media_edit_view_pager.layoutParams.height = CommonUtil.getScreenHeight(this)
        viewPagerAdapter = EditPageAdapter(this.supportFragmentManager, editSettings, mediaSections)
        media_edit_view_pager.adapter = viewPagerAdapter
        media_edit_view_pager.addOnPageChangeListener(object : OnPageChangeListenerAdapter() {
            override fun onPageSelected(position: Int) {
                Log.e(TAG, "currentSelectionPosition = $selectedPosition , select new position = $position")
                // addMediaSections updates selectedPosition before it sets currentItem, so this
                // check skips the unselect and select calls for a newly added page. That page is
                // started through needPreparedWhenFragmentViewCreated instead.
                if (selectedPosition != position) {
                    // The old page is told it lost focus before selectedPosition moves and the new
                    // page is told it was selected.
                    viewPagerAdapter?.getEditFragment(selectedPosition)?.onPageUnSelect()
                    selectedPosition = position
                    indicatorAdapter.selectedPosition = selectedPosition
                    viewPagerAdapter?.getEditFragment(position)?.onPageSelected()
                    indicatorAdapter.notifyDataSetChanged()
                }
            }
        })
        initMediaIndicator()
        section_add.clickWithTrigger {
            // Passes to AddSectionWindow whether the current page is not a camera page.
            val isCameraFragment = viewPagerAdapter?.getEditFragment(selectedPosition) is EditCameraFragment
            AddSectionWindow(
                this, true, !isCameraFragment,
                object : AddSectionWindow.AddSectionWindowListener {
                    override fun onAddSection(type: Int) {
                        when (type) {
                            ADD_SECTION_TYPE_CAMERA -> {
                                // A camera section is appended straight away. The album path opens
                                // MediaChooseActivity, and onNewIntent appends the sections from
                                // any ExplainData delivered to this instance.
                                this@ExplainEditActivity.addMediaSections(mutableListOf(MediaSection(mediaType = MediaSection.MediaType.Camera)))
                            }
                            ADD_SECTION_TYPE_ALBUM -> {
                                startActivity<MediaChooseActivity>()
                            }
                        }
                    }
                }
            ).show()
        }
        explain_back_image.clickWithTrigger { this.onBackPressed() }
        next_step.clickWithTrigger { nextStep() }
        // Only moves the pager. The page change listener above then does the selection bookkeeping
        // and redraws the indicator.
        indicatorAdapter.setOnItemClickListener { adapter, view, position ->
            if (selectedPosition != position) {
                media_edit_view_pager.currentItem = position
            }
        }

        background_music_view.windowVisibleListener = this
        background_music_view.musicSettingListener = this
        // Opens only when a network connection is available, and pauses the current page first so
        // its preview does not play under the music panel.
        selected_music_container.setOnClickListener {
            checkNetWorkAvailable {
                viewPagerAdapter?.getEditFragment(selectedPosition)?.pause()
                background_music_view.show(
                    editSettings.bgMusicSetting,
                    editSettings.volumeSetting.backgroundMusicVolume
                )
            }
        }
        // Paired with TtsGenerator.detach in onDestroy.
        TtsGenerator.attach(this)
        tts_generate_loading_view.setTtsGenerateLoadingListener(this)
    }

    private fun nextStep() {
        // Action type 2 makes ttsGenerateCompleteFromAction run this again, not through the
        // repeat-click guard, so export resumes once TTS finishes.
        if (isTtsPreparing(2)) {
            return
        }
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("exportButton", "buttonClick"), "speekPage")
        // The draft is saved before the export check, so it is stored even when export is refused.
        saveDraft()
        val data = ExplainData(mediaSections, editSettings)
        // When availableExport is false, only a toast is shown and ExportActivity is not started.
        if (data.availableExport()) {
            ExportActivity.launchActivity(this@ExplainEditActivity, data)
        } else {
            ToastUtil.showToast("需要添加录制才能合成")
        }
    }

    /**
     * Called from onCreate and after every add. With zero or one section only the strip is hidden
     * and section_add is left as it is. Otherwise the add button hides when the count equals
     * maxSelectedCount, and the grid gets one column per section, so 3 sections give 3 equal
     * columns.
     */
    private fun initMediaIndicator() {
        if (mediaSections.size <= 1) {
            indicator_recycler_view.visibility = View.GONE
        } else {
            // The add button is hidden once the section limit is reached
            section_add.visibility = if (mediaSections.size == MediaSelectionSpec.maxSelectedCount) {
                View.GONE
            } else {
                View.VISIBLE
            }

            indicator_recycler_view.visibility = View.VISIBLE
            indicatorAdapter.setNewInstance(mediaSections)
            indicator_recycler_view.adapter = indicatorAdapter
            indicator_recycler_view.layoutManager = GridLayoutManager(this, mediaSections.size)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val explainData = intent?.getParcelableExtra<ExplainData>("explainData")
        explainData?.run {
            // Sections brought back to an existing instance are appended to the current ones
            // rather than replacing them.
            addMediaSections(this.mediaSections)
        }
    }

    /**
     * Worked example: with 3 sections lastIndex is 2, so nextPosition is 3. Two new sections go to
     * indexes 3 and 4, and the pager opens on 3, the first new one. The adapter is recycled and
     * rebuilt rather than notified, so every page fragment is recreated, and the auto-prepare flag
     * is armed for index 3.
     */
    fun addMediaSections(newMediaSections: List<MediaSection>) {
        Log.e(TAG, "addMediaSections")
        val nextPosition = mediaSections.lastIndex + 1
        fragmentAutoPrepared = false
        fragmentAutoPreparedPosition = nextPosition
        selectedPosition = nextPosition
        mediaSections.addAll(newMediaSections)
        indicatorAdapter.selectedPosition = selectedPosition
        initMediaIndicator()
        viewPagerAdapter?.recycle()
        viewPagerAdapter = EditPageAdapter(this.supportFragmentManager, editSettings, mediaSections)
        media_edit_view_pager.adapter = viewPagerAdapter
        // This runs after selectedPosition is set so that the page listener treats the change as
        // no change.
        media_edit_view_pager.currentItem = nextPosition
        Log.e(TAG, "addMediaSections setCurrentItem = $nextPosition , complete...")
    }

    /**
     * Returns true for the first view creation at fragmentAutoPreparedPosition and false at every
     * other position and on every later call. For example, after an add at index 3 the first view
     * made at 3 gets true, and a later re-creation of that view gets false.
     */
    override fun needPreparedWhenFragmentViewCreated(position: Int): Boolean {
        val needPrepared = !fragmentAutoPrepared && position == fragmentAutoPreparedPosition
        if (needPrepared) {
            fragmentAutoPrepared = true
        }
        return needPrepared
    }

    /**
     * Returns true, which blocks the caller, when TTS is on and TtsGenerator still has work for
     * these sections with this voice. If a transfer is already running, the loading view is shown
     * with actionType; otherwise generation restarts with loading. The return value does not
     * depend on what happens inside the network block.
     */
    override fun isTtsPreparing(actionType: Int): Boolean {
        if (editSettings.ttsSetting.enable) {
            // A missing speaker is passed on as an empty voice.
            val voiceType = editSettings.ttsSetting.voiceSpeaker?.voice ?: ""
            if (TtsGenerator.isTtsPreparing(mediaSections, voiceType)) {
                checkNetWorkAvailable {
                    if (TtsGenerator.isGeneratorWorking() && TtsGenerator.hasTtsTransferTask()) {
                        tts_generate_loading_view.show(actionType)
                    } else {
                        ttsConfirm(editSettings.ttsSetting.voiceSpeaker, actionType, true)
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Uses action type 1 without the loading view; ttsGenerateCompleteFromAction handles type 1 by
     * resuming the current page.
     */
    override fun doTtsGenerate() {
        if (editSettings.ttsSetting.enable) {
            ttsConfirm(editSettings.ttsSetting.voiceSpeaker, 1, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.e(TAG, "onSaveInstanceState")
        // onCreate reads this same key before the intent extra.
        outState.putParcelable("explainData", ExplainData(mediaSections, editSettings))
    }

    /**
     * Pauses the current page and any open TTS or music panel. Clearing isResume stops a TTS
     * completion from resuming playback while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        Log.e(TAG, "onPause")
        viewPagerAdapter?.getEditFragment(selectedPosition)?.pause()
        isResume = false
        if (setting_tts_view.isShow()) {
            setting_tts_view.pause()
        }
        if (background_music_view.isShow()) {
            background_music_view.pauseMusicPlay()
        }
    }

    /**
     * Only stores the value; nothing is refreshed here.
     */
    override fun onVolumeSettingListener(volumeSetting: VolumeSetting) {
        Log.e("Setting", volumeSetting.toString())
        editSettings.volumeSetting = volumeSetting
    }

    override fun onSubtitleSettingListener(subtitleSetting: SubtitleSetting) {
        Log.e("Setting", subtitleSetting.toString())
        editSettings.subtitleSetting = subtitleSetting
        side_operation_view.setSubTitleEnable(subtitleSetting.subtitleEnable)
        // The subtitle switch changes both the side view and every page through the adapter.
        viewPagerAdapter?.updateSubtitleDisplay()
    }

    override fun onTtsSettingClick() {
        setting_tts_view.show(
            editSettings.ttsSetting,
            mediaSections,
            this,
            this
        )
    }

    /**
     * Action type 0 has no case in ttsGenerateCompleteFromAction, so finishing this generation
     * changes nothing there. A null speaker takes the branch in ttsConfirm that clears the
     * generated voice.
     */
    override fun onTtsConfirm(enable: Boolean, voiceSpeaker: VoiceSpeaker?) {
        side_operation_view.setTtsSpeaker(voiceSpeaker)
        editSettings.ttsSetting.enable = enable
        editSettings.ttsSetting.voiceSpeaker = voiceSpeaker
        ttsConfirm(voiceSpeaker, 0, true)
    }

    /**
     * Collects every subtitle from every record section of every media section. With a speaker,
     * the generator's tasks are replaced with these subtitles, and the loading view is shown only
     * when clearAndAddTtsTransferTasks returns true and showLoading is set.
     */
    private fun ttsConfirm(selectedVoiceSpeaker: VoiceSpeaker?, showWindowActionType: Int, showLoading: Boolean) {
        val recordSubtitles = mutableListOf<RecordSubtitle>()
        mediaSections.forEach {
            it.recordSections.forEach { recordSection ->
                recordSubtitles.addAll(recordSection.recordSubtitles)
            }
        }
        if (selectedVoiceSpeaker != null) {
            checkNetWorkAvailable {
                if (TtsGenerator.instance().clearAndAddTtsTransferTasks(recordSubtitles, selectedVoiceSpeaker.voice)) {
                    if (showLoading) {
                        tts_generate_loading_view.show(showWindowActionType)
                    }
                }
            }
        } else {
            // No speaker selected: drop generated voice data and fall back to the recorded voice
            recordSubtitles.forEach { it.subtitleTtsData = null }
            viewPagerAdapter?.getEditFragment(selectedPosition)?.updateRecordVoiceIfNecessary()
        }
    }

    override fun onSideOperationVisible(visibility: Int) {
        side_operation_view.visibility = visibility
    }

    /**
     * Handles back presses in this order: close the TTS panel, then the loading view, then
     * whatever the music view consumes. Only after that is leaving considered. Exportable content
     * asks for confirmation; on confirm the draft is saved, the activity finishes, and
     * RecordManager and ThumbnailCacheDispatcher are released. Otherwise the default back runs
     * without saving or releasing.
     */
    override fun onBackPressed() {
        Log.e(TAG, "onBackPressed")
        if (setting_tts_view.isShow()) {
            setting_tts_view.close()
        } else if (tts_generate_loading_view.isShow()) {
            tts_generate_loading_view.close()
        } else if (background_music_view.onBackPressed()) {
        } else {
            if (ExplainData(mediaSections, editSettings).availableExport()){
                ConfirmWindow.show(this, "确定退出", "退出将不会保存当前操作", object : ConfirmWindow.ConfirmListener{
                    override fun onConfirm() {
                        saveDraft()
                        finish()
                        RecordManager.release()
                        ThumbnailCacheDispatcher.release()
                    }
                })
            }else{
                super.onBackPressed()
            }
        }
    }

    private fun saveDraft() {
        DraftInstance.saveDraft(ExplainData(mediaSections, editSettings))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // New touches are swallowed while recording
        if (RecordManager.isRecording()) {
            // Only the down events are swallowed; moves and ups are still dispatched, so a gesture
            // that was already running can finish.
            return when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN -> {
                    true
                }
                else -> {
                    super.dispatchTouchEvent(ev)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onSubtitleClick(currentText: String, callBack: (subtitleText: String) -> Unit) {
        // The report carries the current subtitle state as a one-entry map.
        val subState = if (editSettings.subtitleSetting.subtitleEnable) "on" else "off"
        val subTips = if (editSettings.subtitleSetting.subtitleEnable) "点击后字幕为「开」" else "点击后字幕为「关」"
        bizTypeAndObjectTypeReport(BizTypeAndObjectType("captionsButton", "buttonClick"), "speekPage", mapOf(subState to subTips))
        // The edited text goes back to the page through callBack, not through editSettings.
        subtitle_edit_view.open(currentText, editSettings.subtitleSetting,
            object : SubtitleEditListener {
                override fun onUpdateSubtitleText(updatedText: String) {
                    callBack(updatedText)
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "onDestroy")
        // Cleared only if no newer instance has registered since.
        if (MediaSelectionSpec.mediaEnableAddListener == this) {
            MediaSelectionSpec.mediaEnableAddListener = null
        }
        // Only the fragment on the current page is released here.
        viewPagerAdapter?.getEditFragment(selectedPosition)?.release()
        TtsGenerator.detach(this)
        musicDecodeTask?.release()
        musicDecodeTask = null
    }

    override fun onStop() {
        super.onStop()
        // Clears the global listener as soon as the activity is finishing, ahead of onDestroy,
        // unless a newer instance has already registered itself.
        if (isFinishing && MediaSelectionSpec.mediaEnableAddListener == this) {
            MediaSelectionSpec.mediaEnableAddListener = null
        }
    }

    /**
     * Counts the video sections already present plus the videos picked so far. For example, with 6
     * video sections, 4 picked videos and a video cap of 10, a further video is refused. Any item
     * is then refused once the existing sections plus all picked items reach maxSelectedCount.
     */
    override fun enableAdd(mediaItemEntity: MediaItemEntity): Boolean {
        var videoInMediaSectionCount = 0
        mediaSections.forEach {
            if (it.mediaType == MediaSection.MediaType.Video) {
                videoInMediaSectionCount += 1
            }
        }
        val selectVideoCount = MediaSelectionSpec.videoCount()
        if (mediaItemEntity.isVideo) {
            if (videoInMediaSectionCount + selectVideoCount == MediaSelectionSpec.maxSelectedVideoCount) {
                ToastUtil.showToast("最多支持选择10个视频")
                return false
            }
        }
        if (mediaSections.size + MediaSelectionSpec.selectedCount() >= MediaSelectionSpec.maxSelectedCount) {
            ToastUtil.showToast("最多支持选择20个视频/图片")
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        Log.e(TAG, "onResume this is $this")
        isResume = true
        // The first resume follows onCreate, which has already set the pages up.
        if (firstResume) {
            firstResume = false
            return
        }
        val editFragment = viewPagerAdapter?.getEditFragment(selectedPosition)
        // On later resumes the camera is reopened only when the current page is a camera page.
        if (editFragment is EditCameraFragment) {
            editFragment.apply {
                Log.e(TAG, "check camera openCameraIfNecessary ， selectedPosition  = $selectedPosition")
                openCameraIfNecessary()
            }
        }
        Log.e(TAG, "check camera is still connect")
    }

    /**
     * On completion the current page refreshes its voice. On failure a confirm window offers a
     * retry, which reruns onTtsConfirm with the stored speaker when the network is available, or a
     * cancel, which turns TTS off and clears the generated voice data.
     */
    override fun onEvent(event: Int, obj: Any?) {
        when (event) {
            TtsGenerator.TTS_GENERATE_EVENT_COMPLETE -> {
                viewPagerAdapter?.getEditFragment(selectedPosition)?.updateRecordVoiceIfNecessary()
            }
            TtsGenerator.TTS_GENERATE_EVENT_FAIL -> {
                ConfirmWindow.show(this, "重试", "取消变声",
                    "哎呀，变声失败了",
                    object : ConfirmWindow.ConfirmListener {
                        override fun onConfirm() {
                            checkNetWorkAvailable {
                                onTtsConfirm(true, editSettings.ttsSetting.voiceSpeaker)
                            }
                        }
                    }, object : ConfirmWindow.CancelListener {
                        override fun onCancel() {
                            onTtsConfirm(false, null)
                        }
                    })
            }
        }
    }

    /**
     * Type 2 comes from nextStep, so export starts again once TTS is done. Type 1 resumes the page
     * only while the activity is resumed. Any other type is ignored.
     */
    override fun ttsGenerateCompleteFromAction(actionType: Int) {
        when (actionType) {
            2 -> {
                nextStep()
            }
            1 -> {
                if (isResume) {
                    viewPagerAdapter?.getEditFragment(selectedPosition)?.resume()
                }
            }
        }
    }

    override fun isWindowShown(): Boolean {
        // A window counts as shown whenever page_widget_group is GONE, which onWindowVisibleChange
        // sets.
        return page_widget_group.visibility == View.GONE
    }

    override fun onWindowVisibleChange(visible: Boolean) {
        // A visible window hides the page widgets. The same visibility is passed to the page's
        // pause icon and, on camera pages, to the switch camera button.
        val visibleVisibility = if (visible) View.GONE else View.VISIBLE
        page_widget_group.visibility = visibleVisibility
        viewPagerAdapter?.getEditFragment(selectedPosition)?.apply {
            previewDispatcher?.setPauseIconVisibleWhenWindowShow(visibleVisibility)
            if (this is EditCameraFragment) {
                setSwitchCameraVisibleIfNecessary(visibleVisibility)
            }
        }
    }

    /**
     * With a music choice, the settings are updated only after the file is downloaded or found
     * cached. The volume, however, is stored right away in either case, even while the download is
     * still running. Choosing no music turns music off and releases the task through
     * setBackgroundMusic.
     */
    override fun onChooseMusicConfirm(selectedMusic: MusicBean?, clipStartTimeUs: Int, volumeProgress: Int) {
        if (selectedMusic != null) {
            bizTypeAndObjectTypeReport(BizTypeAndObjectType("musicChangerButton", "buttonClick"), "speekPage", mapOf("musicID" to selectedMusic.musicId))
            checkNetWorkAvailable {
                prepareMusic(selectedMusic) {
                    editSettings.bgMusicSetting.run {
                        enable = true
                        musicBean = selectedMusic
                        this.clipStartTimeUs = clipStartTimeUs
                        this@ExplainEditActivity.setBackgroundMusic(this)
                    }
                }
            }
        } else {
            editSettings.bgMusicSetting.run {
                enable = false
                musicBean = null
                this@ExplainEditActivity.setBackgroundMusic(editSettings.bgMusicSetting)
            }
        }
        editSettings.volumeSetting.backgroundMusicVolume = volumeProgress
    }

    /**
     * When preview is Playing and the current page allows music, setRunStatus(false) is called;
     * any other status calls setRunStatus(true). The toast shows when music is enabled but no
     * decode task exists.
     */
    override fun onPreviewStatusChange(status: BasePreviewDispatcher.Companion.Status) {
        if(status == BasePreviewDispatcher.Companion.Status.Playing){
            val currentEditPlayerContainer = viewPagerAdapter?.getEditFragment(selectedPosition)
            if(currentEditPlayerContainer?.isMusicEnablePlay()==true){
                musicDecodeTask?.setRunStatus(false)
                if (editSettings.bgMusicSetting.enable && musicDecodeTask == null){
                    ToastUtil.showToast("music player is null")
                }
            }
        }else{
            musicDecodeTask?.setRunStatus(true)
        }
    }

    override fun onFirstFrameRender(mediaSection: MediaSection) {
        // Only the first frame of the first section seeks the music, to the clip start.
        // Microseconds are divided by 1000 into milliseconds, so 2,500,000 becomes 2500.
        if(editSettings.bgMusicSetting.enable && mediaSections.indexOf(mediaSection) == 0){
            musicDecodeTask?.seekTo(editSettings.bgMusicSetting.clipStartTimeUs/1000L)
        }
    }

    /**
     * A cached file runs callback right away. Otherwise a download window is shown, and callback
     * runs only when the download succeeds; a failed download never calls it.
     */
    private fun prepareMusic(musicBean: MusicBean, callback: () -> Unit) {
        if (MediaMaterialDownloader.checkDownloadCachedFileAvailable(musicBean.musicPath)) {
            callback()
        } else {
            MusicDownloadWindow.show(this, musicBean.musicPath, object : MusicDownloadWindow.MusicDownloadListener {
                override fun onComplete(success: Boolean, path: String) {
                    if (success) {
                        callback()
                    }
                }
            })
        }
    }

    /**
     * The label follows enable, but starting the music depends only on musicBean being non-null. A
     * running task is kept when its path already matches the cached file; otherwise a new one is
     * submitted to GlobalThreadPool.
     */
    fun setBackgroundMusic(bgMusicSetting: BgMusicSetting) {
        selected_music_text.text = if (bgMusicSetting.enable) {
            bgMusicSetting.musicBean?.musicName
        } else {
            "选择音乐"
        }
        var isMusicToPlay = false
        bgMusicSetting.musicBean?.apply {
            ImageLoader.getInstance()
                .displayCircleImage(
                    this.coverUrl,
                    selected_music_cover_image,
                    R.mipmap.music_cover_default
                )
            val downloadCachedFilePath =
                MediaMaterialDownloader.getDownloadCachedFilePath(musicPath)
            // Reuse the running decode task only when it already plays this file
            if (musicDecodeTask?.isTaskRunning() != true || musicDecodeTask?.musicPath != downloadCachedFilePath) {
                musicDecodeTask?.release()
                val task = MusicDecodeTask(downloadCachedFilePath, editSettings)
                GlobalThreadPool.execute(task)
                musicDecodeTask = task
            }
            // Converts the clip start from microseconds to milliseconds, so 1,200,000 becomes
            // 1200.
            musicDecodeTask?.setMusicClipStartMs(bgMusicSetting.clipStartTimeUs / 1000)
            musicDecodeTask?.run {
                this.setRunStatus(true)
                isMusicToPlay = true
            }
        }
        // Without a music bean, the default icon is restored and the task is released and cleared.
        if (!isMusicToPlay) {
            selected_music_cover_image.setImageResource(R.mipmap.music_icon)
            musicDecodeTask?.release()
            musicDecodeTask = null
        }
    }

    companion object {
        /**
         * Builds ExplainData from the sections alone. FLAG_ACTIVITY_NEW_TASK lets a Context that
         * is not an Activity start the screen.
         */
        fun launchActivity(context: Context, mediaSections: ArrayList<MediaSection>) {
            val explainData = ExplainData(mediaSections)
            val intent = Intent(context, ExplainEditActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("explainData", explainData)
            context.startActivity(intent)
        }

        /**
         * Passes a full ExplainData, settings included, without the new-task flag.
         */
        fun launchActivity(context: Context, explainData: ExplainData) {
            val intent = Intent(context, ExplainEditActivity::class.java)
            intent.putExtra("explainData", explainData)
            context.startActivity(intent)
        }
    }
}
