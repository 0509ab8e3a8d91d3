/*
 * Drives preview playback for one media section: a Playing/Pause/Seeking/Complete state machine, a
 * background HandlerThread whose render messages call onRenderFrame, and the section's recorded
 * voice clips with their subtitles and an undo stack. startPrepare must run first, since it
 * creates the render handler and sets prepared, which seeking and audio selection check. As the
 * playhead moves, findCurrentRecordSection picks the finished clip under the pts, shows its
 * subtitle on the ExplainSurfaceView and starts or seeks a RecordDecodeTask for either the TTS
 * audio or the recorded voice. startRecording and stopRecording add a clip and push an ADD
 * operation, speech results fill its subtitles, and undoRecord pops operations, with list changes
 * made under recordSectionsLock. Subclasses supply onPrepare and isRecordPrepared and may override
 * the empty hooks.
 */
package com.cytelix.core.dispatcher.preview

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import android.view.View
import com.alibaba.idst.nui.Constants
import com.cytelix.core.bean.CameraCaptureThumbnailOperation
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RECORD_OPERATION_TYPE_ADD
import com.cytelix.core.bean.RECORD_OPERATION_TYPE_DELETE
import com.cytelix.core.bean.RecordOperation
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.edit.EditActivityCallbackListener
import com.cytelix.core.mediacodec.RecordDecodeTask
import com.cytelix.core.nui.NuiManager
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls
import com.cytelix.core.util.justVibrate
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.util.toast
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport

/**
 * 预览调度：负责播放状态、录音片段、字幕及 TTS 语音的调度
 */
abstract class BasePreviewDispatcher(val mediaSection: MediaSection, private val context: Context, private val explainSurfaceView: ExplainSurfaceView, private val preViewListener: PreViewListener, private val editSetting: EditSettings) :
    Handler.Callback, NuiManager.NuiResultListener {

    /**
     * Told the clip now under the playhead, or null after a delete or when no finished clip covers
     * the pts.
     */
    var playingRecordChangedListener: PlayingRecordChangedListener? = null
    /**
     * The setter reports the current top of the undo stack at once, so a newly attached listener
     * shows the right undo state without waiting for the next change.
     */
    var undoStatusChangeListener: UndoStatusChangeListener? = null
        set(value) {
            field = value
            field?.onUndoChanged(lastRecordOperation())
        }
    var timeLineListener: TimeLineListener? = null
    var recordAbortListener: RecordAbortListener? = null

    /**
     * Backs renderControlHandler; created in startPrepare and quit in release.
     */
    private var renderControlHandlerThread: HandlerThread? = null
    //当前正在播放的录音的 Section
    var currentExistRecordSection: RecordSection? = null
    /**
     * recordDecodeTask plays the current clip's own recording, ttsDecodeTask plays generated TTS
     * audio; releaseRecordDecodeTask always drops both together.
     */
    var recordDecodeTask: RecordDecodeTask? = null
    var ttsDecodeTask: RecordDecodeTask? = null
    /**
     * Every assignment, even of the same value, is forwarded to preViewListener.
     */
    var status: Status = Status.Pause
        set(value) {
            field = value
            preViewListener.onStateChanged(status)
        }

    /**
     * True from startPrepare until release; scrollSeekTo and the subtitle and audio part of
     * findCurrentRecordSection do nothing while it is false.
     */
    var prepared = false

    var renderControlHandler: Handler? = null
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the
     * dispatcher must be created on a thread that has one.
     */
    val seekControlHandler = Handler()
    /**
     * While true, findCurrentRecordSection skips subtitle and audio updates and
     * deleteCurrentRecordSection skips UI refresh.
     */
    var isRecording = false
    var recordingSection: RecordSection? = null

    /**
     * The ADD operation of the recording in progress; overwritten clips are appended to it so
     * undoing the ADD can put them back.
     */
    var currentRecordingOperation: RecordOperation? = null
    val recordSectionsLock = Any()
    /**
     * Same list instances as the media section's, so every change here edits the media section
     * directly.
     */
    val recordSections: MutableList<RecordSection> = mediaSection.recordSections
    private val recordUndoOperations: MutableList<RecordOperation> = mediaSection.recordUndoOperation

    /**
     * Playhead position in microseconds, read by recording, deletion and subtitle lookups.
     */
    var currentPts = 0L

    companion object {
        enum class Status(val desc: String) {
            Playing("播放"),
            Pause("暂停"),
            Seeking("缓冲"),
            Complete("结束"),
            ;
        }

        const val TAG = "dispatcher"
        const val MSG_WHAT_RENDER = 1
        /**
         * 100,000 µs is 100 ms: trimmed from a normal recording end, and the offset up to which a
         * new decode task starts from the file's beginning instead of seeking.
         */
        const val RECORD_END_OFFSET_PTS = 100000 // 100ms
    }

    /**
     * resume posts its first render message through renderControlHandler, so playback cannot start
     * before this runs; prepared is set before onPrepare so the subclass already sees it true.
     */
    fun startPrepare() {
        val handlerThread = HandlerThread("renderControlHandlerThread").also { it.start() }
        renderControlHandler = Handler(handlerThread.looper, this)
        renderControlHandlerThread = handlerThread
        prepared = true
        onPrepare()
    }

    /**
     * Restores saved state: the lookup at pts 0 only shows a subtitle and selects audio when
     * prepared and not recording, then the subtitle style and the undo button state are applied.
     */
    fun recoveryFromData() {
        if (recordSections.isNotEmpty()) {
            //找到当前应该播放的录音 Section
            findCurrentRecordSection(0L)
        }

        explainSurfaceView.setSubtitleSetting(editSetting.subtitleSetting)

        undoStatusChangeListener?.onUndoChanged(lastRecordOperation())
    }

    abstract fun onPrepare()

    abstract fun isRecordPrepared(): Boolean

    open fun onRenderFrame() {

    }

    /**
     * Pending render messages are removed before quitSafely, so no queued MSG_WHAT_RENDER reaches
     * onRenderFrame after release.
     */
    open fun release() {
        prepared = false
        releaseRecordDecodeTask()
        renderControlHandler?.removeCallbacksAndMessages(null)
        renderControlHandlerThread?.quitSafely()
    }

    /**
     * Play/pause toggle: Playing pauses, Pause resumes with the availability checks, Complete
     * replays from the start, and Seeking only shows a toast.
     */
    fun doPauseLogic() {
        when (status) {
            Status.Playing -> {
                pause()
            }
            Status.Pause -> {
                resume(true)
            }
            Status.Complete -> {
                replay()
            }
            Status.Seeking -> {
                toast(context, "${status.desc}中")
            }
        }
    }

    fun pause() {
        //只有播放状态下才能去执行暂停
        if (status == Status.Playing) {
            status = Status.Pause

            explainSurfaceView.setPlayingStatus(false, hidePauseIcon())
            // Dropping queued MSG_WHAT_RENDER stops the render loop, because onRenderFrame is only
            // reached through handleMessage.
            renderControlHandler?.removeCallbacksAndMessages(null)

            recordDecodeTask?.setRunStatus(true)
            //pause tts decode task
            ttsDecodeTask?.setRunStatus(true)

            onPause()
        }
    }

    /**
     * With checkAvailablePlay false, as startRecording calls it, the availablePlay and
     * TTS-preparing checks are skipped and only the Pause status is required.
     */
    fun resume(checkAvailablePlay: Boolean = false) {
        if (checkAvailablePlay && !availablePlay()) {
            return
        }

        // 如果当前正在 TTS generating , 则不能播放
        if (checkAvailablePlay && context is EditActivityCallbackListener && context.isTtsPreparing(1)) {
            return
        }

        //只有暂停状态下才能去执行播放
        if (status == Status.Pause) {
            status = Status.Playing
            explainSurfaceView.setPlayingStatus(true, hidePauseIcon())

            recordDecodeTask?.setRunStatus(false)
            ttsDecodeTask?.setRunStatus(false)

            // Starts the render loop after 10 ms on the render thread; the base onRenderFrame is
            // empty, so further frames depend on the subclass.
            renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 10L)
            onResume()
        }
    }

    /**
     * The clip lookup at pts 0 runs with status already Playing, so it does not seek or hold
     * decode tasks; no render message is posted here, and the default onReplay releases both
     * decode tasks.
     */
    private fun replay() {
        //只有结束状态下才能去执行重播
        if (status == Status.Complete) {
            status = Status.Playing
            explainSurfaceView.setPlayingStatus(true, hidePauseIcon())

            findCurrentRecordSection(0L)
            onReplay()
        }
    }

    open fun onReplay() {
        releaseRecordDecodeTask()
    }

    /**
     * Takes the time in milliseconds: the clip lookup gets it in microseconds (2,500 ms becomes
     * 2,500,000) while onSeekTo receives the original value; ignored while Playing or before
     * startPrepare.
     */
    fun scrollSeekTo(seekTimeInTimeLine: Long) {
        Log.e("seekDebug", "seekTime = $seekTimeInTimeLine , status = ${status.desc} , hidePauseIcon = ${hidePauseIcon()}")
        if (status != Status.Playing && prepared) {
            status = Status.Pause
            explainSurfaceView.setPlayingStatus(false, hidePauseIcon())

            findCurrentRecordSection(seekTimeInTimeLine * 1000)

            // Drops anything still posted to seekControlHandler before onSeekTo handles the new
            // position.
            seekControlHandler.removeCallbacksAndMessages(null)
            onSeekTo(seekTimeInTimeLine)
        }
    }

    /** 写入即更新暂停图标 (同 setPlayingStatus) */
    var playingStatus = false
        /**
         * Renamed so the JVM setter of this property does not clash with the
         * setPlayingStatus(Boolean) method below.
         */
        @JvmName("assignPlayingStatus") set(value) {
            field = value
            setPlayingStatus(value)
        }

    fun setPlayingStatus(isPlaying: Boolean) {
        explainSurfaceView.setPlayingStatus(isPlaying, hidePauseIcon())
    }

    open fun onSeekTo(seekTime: Long) {

    }

    /**
     * Runs on renderControlHandlerThread; returning true marks every message as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_WHAT_RENDER -> {
                onRenderFrame()
            }
        }
        return true
    }

    /**
     * With both tasks null, the next findCurrentRecordSection fails its reuse check and builds
     * fresh tasks from the current file paths.
     */
    fun updateRecordVoiceIfNecessary() {
        releaseRecordDecodeTask()
    }

    //根据pts找到当前应该播放的录音 Section
    fun findCurrentRecordSection(pts: Long) {
        // Bounds are inclusive and only finished clips match, so the clip still being recorded is
        // never picked; the first match in list order wins, e.g. clips [0, 3,000,000] and
        // [3,000,000, 5,000,000] at pts 3,000,000 yield the first.
        Log.e("record", "record av sync , video pts = $pts")
        synchronized(recordSectionsLock) {
            currentExistRecordSection = recordSections.firstOrNull { pts >= it.startPts && pts <= it.endPts && it.finished }

            // The current clip is updated in every case, but subtitle, listener and audio changes
            // happen only after prepare and outside recording.
            if (!isRecording && prepared) {
                //如果播放完成 , 则直接清空字幕
                if (status == Status.Complete) {
                    explainSurfaceView.setPlayingSubtitleText(null)
                } else {
                    val subtitle = currentExistRecordSection?.findRecordSubtitle(pts)
                    explainSurfaceView.setPlayingSubtitleText(subtitle?.text)
                }

                playingRecordChangedListener?.onPlayingRecordChanged(currentExistRecordSection)

                onPlayingRecordVoice()

                // TTS audio and recorded voice are exclusive: with TTS enabled, the clip's own
                // recording is never played here.
                if (editSetting.ttsSetting.enable) {
                    //tts voice 生成播放
                    val subtitle = currentExistRecordSection?.findRecordSubtitle(pts)
                    subtitle?.let {
                        it.subtitleTtsData?.let { ttsData ->
                            if (ttsData.ttsPath.isNotBlank() && ((pts - it.startPts) < ttsData.ttsDurationUs)) {
                                // TTS plays only inside its own length, e.g. subtitle start
                                // 1,000,000, TTS 800,000 µs, pts 1,900,000 gives offset 900,000,
                                // so both tasks are released; a new task is built only when the
                                // file differs or the old task stopped, so calls on each frame
                                // keep the running audio.
                                if (ttsData.ttsPath != ttsDecodeTask?.recordPath || ttsDecodeTask?.isTaskRunning() != true) {
                                    releaseRecordDecodeTask()

                                    val exist = FileUtils.exist(ttsData.ttsPath)
                                    if (exist) {
                                        ttsDecodeTask = RecordDecodeTask(ttsData.ttsPath).also { task ->
                                            GlobalThreadPool.execute(task)
                                            val seekTime = (pts - it.startPts)
                                            // Offsets of 100 ms or less start at the file's
                                            // beginning; larger ones are converted to ms, e.g.
                                            // 2,345,000 µs seeks to 2345.
                                            if (seekTime > RECORD_END_OFFSET_PTS) {
                                                task.seekTo(seekTime / 1000) //转ms
                                            }
                                        }
                                    }
                                }

                                ttsDecodeTask?.let { ttsDecodeTask ->
                                    if (status != Status.Playing) {
                                        // When not playing, the task is moved to the scrub
                                        // position and given setRunStatus(true) as in pause, so
                                        // resume starts it in sync.
                                        ttsDecodeTask.seekTo((pts - it.startPts) / 1000)
                                        ttsDecodeTask.setRunStatus(true)
                                    }
                                }
                            } else {
                                releaseRecordDecodeTask()
                            }
                        }
                    } ?: run {
                        releaseRecordDecodeTask()
                    }
                } else {
                    //录音音频
                    currentExistRecordSection?.let {
                        // Same reuse rule for the recorded voice: reuse when the path matches and
                        // the task still runs, otherwise rebuild if the file exists.
                        if (it.recordOutputPath != recordDecodeTask?.recordPath || recordDecodeTask?.isTaskRunning() != true) {
                            releaseRecordDecodeTask()

                            val exist = FileUtils.exist(it.recordOutputPath)
                            if (exist) {
                                recordDecodeTask = RecordDecodeTask(it.recordOutputPath).also { task ->
                                    GlobalThreadPool.execute(task)
                                    val seekTime = (pts - it.startPts)
                                    if (seekTime > RECORD_END_OFFSET_PTS) {
                                        task.seekTo(seekTime / 1000) //转ms
                                    }
                                }
                                Log.e("recordDecodeTask", "release recordDecodeTask and start new recordDecodeTask startPts = ${it.startPts} , currentPts = $currentPts , status = ${status.desc}")
                            } else {
                                Log.e("recordDecodeTask", "record file not exist ${it.recordOutputPath}")
                            }
                        }

                        recordDecodeTask?.let { recordDecodeTask ->
                            if (status != Status.Playing) {
                                recordDecodeTask.seekTo((pts - it.startPts) / 1000)
                                recordDecodeTask.setRunStatus(true)
                            }
                        }
                    } ?: run {
                        releaseRecordDecodeTask()
                    }
                }
            }
        }

    }

    open fun hidePauseIcon(): Boolean {
        return false
    }

    /**
     * With overrideDelete true, the clip is being overwritten by a recording and joins that
     * recording's ADD operation, so no undo entry of its own is pushed; with false, a DELETE
     * operation is pushed and the timeline jumps to the clip's start.
     */
    fun deleteCurrentRecordSection(overrideDelete: Boolean = true) {
        currentExistRecordSection?.let { section ->
            synchronized(recordSectionsLock) {
                val deletedIndex = recordSections.indexOf(section)
                recordSections.remove(section)
                if (overrideDelete) {
                    //拼接到当前操作的 overridelist 中
                    currentRecordingOperation?.overrideRecordSections?.add(section)
                } else {
                    val operation = RecordOperation(currentPts, RECORD_OPERATION_TYPE_DELETE, section)
                    //删除时 , 立即更新 timeline 滑动位置
                    recordUndoOperations.add(operation)
                    timeLineListener?.setCurrentPts(section.startPts)
                    undoStatusChangeListener?.onUndoChanged(lastRecordOperation())
                }
                // 录制过程中不刷新 UI
                if (!isRecording) {
                    // UI刷新 , 清空当前播放的录音和字幕
                    playingRecordChangedListener?.onPlayingRecordChanged(null)
                    timeLineListener?.onTimeLineRecordChanged(recordSections, true)

                    releaseRecordDecodeTask()
                    explainSurfaceView.setPlayingSubtitleText(null)
                    explainSurfaceView.requestRender()
                    // deletedIndex is the position before removal.
                    onDeleteRecordSection(deletedIndex)
                }
            }
        }
    }

    open fun onDeleteRecordSection(removedIndex: Int) {

    }

    /**
     * When true, startRecording places the new clip by its start pts instead of appending it.
     */
    open fun startRecordInsertByOrder(): Boolean = false

    open fun onStartRecording(recordingSection: RecordSection) {

    }

    open fun onStopRecord(recordSection: RecordSection, recordOutputAvailable: Boolean) {

    }

    open fun onUndoRecord(recordOperation: RecordOperation) {

    }

    open fun onPause() {

    }

    open fun onResume() {

    }

    open fun onPlayingRecordVoice() {

    }

    fun startRecording() {
        // Set before the clip is added, so lookups made while the list changes skip subtitle and
        // audio updates.
        isRecording = true

        val startRecordPts = getRecordStartPts()
        Log.e("startRecording", "duration ， currentPts = $currentPts , timelinePts = ${timeLineListener?.getCurrentPtsInTimeLine()}")
        val newRecordSection = RecordSection(startRecordPts, startRecordPts, recordStartTime = System.currentTimeMillis())
        synchronized(recordSectionsLock) {
            //按开始时间顺序插入
            if (startRecordInsertByOrder()) {
                // Only searched when the new start is not after the last clip's end. After
                // previous() the cursor sits on the clip found, so nextIndex() is that clip's
                // index and add(index, …) puts the new clip there, moving it one place on: starts
                // 0, 5s, 9s and a new 7s give index 1, ahead of the 5s clip.
                if (recordSections.isNotEmpty() && (newRecordSection.startPts <= recordSections.last().endPts)) {
                    var index = -1
                    val iterator = recordSections.listIterator(recordSections.size)
                    while (iterator.hasPrevious()) {
                        //从后往前找到第一个开始时间不大于新片段的位置 , 插在它之后
                        if (startRecordPts >= iterator.previous().startPts) {
                            index = iterator.nextIndex()
                            break
                        }
                    }

                    if (index >= 0) {
                        recordSections.add(index, newRecordSection)
                    } else {
                        // 将操作归到最后
                        recordSections.add(newRecordSection)
                    }
                } else {
                    // 将操作归到最后
                    recordSections.add(newRecordSection)
                }
            } else {
                // 将操作归到最后
                recordSections.add(newRecordSection)
            }
        }

        timeLineListener?.onTimeLineRecordChanged(recordSections, false)
        val recordOperation = RecordOperation(startRecordPts, RECORD_OPERATION_TYPE_ADD, newRecordSection)
        recordUndoOperations.add(recordOperation)
        undoStatusChangeListener?.onUndoChanged(lastRecordOperation())
        currentRecordingOperation = recordOperation
        // plays only now: a frame rendered before could delete a section under the playhead with no operation to keep it for undo
        resume()

        //添加录音和nui之间的监听
        RecordManager.get().attachNuiResultListener(this)
        onStartRecording(newRecordSection)
        explainSurfaceView.setRecording(isRecording)
        recordingSection = newRecordSection
    }

    /**
     * A normal stop trims 100 ms, e.g. currentPts 5,000,000 ends at 4,900,000; an abort at the end
     * keeps currentPts.
     */
    open fun getRecordEndPts(isAbort: Boolean): Long {
        return if (isAbort) currentPts else currentPts - RECORD_END_OFFSET_PTS
    }

    /**
     * Starts at the timeline pointer, or currentPts when no timeline listener is set.
     */
    open fun getRecordStartPts() = timeLineListener?.getCurrentPtsInTimeLine() ?: currentPts

    open fun availablePlay() = true

    fun stopRecording(outputRecordPath: String = "", isAbort: Boolean): Boolean {
        Log.e(TAG, "stopRecording , isRecording = $isRecording , isAbort = $isAbort")
        // pause runs while isRecording is still true, then the flag is cleared and the surface
        // leaves recording mode.
        var recordOutputAvailable = false
        pause()
        isRecording = false
        explainSurfaceView.setRecording(isRecording)
        recordingSection?.let { recordSection ->
            val voiceFileDurationMs = VideoUitls.getDuration(outputRecordPath) / 1000
            // The file duration is only logged; the keep decision uses playhead movement.
            recordSection.finished = true
            recordSection.endPts = getRecordEndPts(isAbort)
            recordSection.recordOutputPath = outputRecordPath
            Log.e(TAG, "record-duration = ${(recordSection.endPts - recordSection.startPts) / 1000}ms , currentPts = ${currentPts} , endPts = ${recordSection.endPts} , startPts = ${recordSection.startPts}")
            Log.e(TAG, "record-duration voiceFile = $voiceFileDurationMs ms")

            val duration = (currentPts - (recordingSection?.startPts ?: currentPts)) / 1000
            Log.e(TAG, "record recordOutputAvailable duration = $duration ")
            // Duration is currentPts minus start in ms, not the trimmed end or the file length,
            // e.g. start 2,000,000 and current 2,900,000 give 900, so the clip is dropped by
            // undoRecord popping the last operation, this recording's ADD unless one was pushed
            // after it.
            recordOutputAvailable = duration > 1000 && outputRecordPath.isNotEmpty()
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("speekButton", "buttonClick"),
                "speekPage",
                mapOf("duration" to duration),
            )
            if (!recordOutputAvailable) {
                undoRecord()

                toast(context, if (isAbort) "已经录制到头了哦，而且录音时间太短" else "最短录制1秒")
            } else {
                if (isAbort) {
                    toast(context, "已经录制到头了哦～")
                }

                // A last subtitle left open (endPts 0) because no sentence end arrived is closed
                // at the clip's end.
                val hasSubtitle = !recordingSection?.recordSubtitles.isNullOrEmpty()
                if (hasSubtitle) {
                    recordingSection?.recordSubtitles?.last()?.let {
                        if (it.endPts == 0L) {
                            it.endPts = recordingSection?.endPts ?: 0L
                        }
                    }
                }

                Log.e(TAG, "stopRecord , isAbort = $isAbort , currentPts = $currentPts , recordingSection=$recordingSection")
            }
            Log.e(TAG, "record complete , result is \n$recordingSection")

            // Called whether or not the recording was kept.
            onStopRecord(recordSection, recordOutputAvailable)
        }
        // Cleared on every call, even when no clip was recording.
        this.recordingSection = null
        currentRecordingOperation = null
        return recordOutputAvailable
    }

    fun updateRecordCompleteStatus() {
        // Re-runs the lookup at the playhead so a just-finished clip's subtitle and audio are
        // picked up now that it counts as finished.
        findCurrentRecordSection(currentPts)
    }

    fun releaseRecordDecodeTask() {
        recordDecodeTask?.release()
        recordDecodeTask = null
        ttsDecodeTask?.release()
        ttsDecodeTask = null
    }

    private fun handleNuiResult(nuiResult: NuiManager.NuiResult) {
        nuiResult.recordingSection?.let {
            // Results are matched by index, so partial results rewrite one subtitle; a new one
            // starts at the clip start plus the first word's startTime, or timeMs, times 1000,
            // e.g. 3,000,000 + 1200 × 1000 = 4,200,000.
            val recordSubtitle = it.recordSubtitles.firstOrNull { item -> item.index == nuiResult.index }
                ?: RecordSubtitle((it.startPts + (if (nuiResult.wordsJsonArray.length() > 0) nuiResult.wordsJsonArray.getJSONObject(0).getLong("startTime") else nuiResult.timeMs) * 1000),
                    index = nuiResult.index).also { newRecordSubtitle ->
                    it.recordSubtitles.add(newRecordSubtitle)
                }
            recordSubtitle.text = nuiResult.text
            Log.e("subtitleDebug", "index = ${recordSubtitle.index} , text = ${nuiResult.text}")
            // Only a sentence end closes the subtitle and queues TTS, so intermediate results
            // never start TTS generation.
            if (nuiResult.event == Constants.NuiEvent.EVENT_SENTENCE_END) {
                recordSubtitle.endPts = it.startPts + nuiResult.timeMs * 1000
                //生成ttsData
                if (editSetting.ttsSetting.enable) {
                    editSetting.ttsSetting.voiceSpeaker?.voice?.let { voice ->
                        TtsGenerator.instance().addTtsTransferTask(recordSubtitle, voice)
                    }
                }
            }
        }
    }

    /**
     * Empty string when no clip or subtitle covers the playhead.
     */
    val currentSubtitleText: String
        get() = currentExistRecordSection?.findRecordSubtitle(currentPts)?.text ?: ""

    /**
     * The surface shows the new text even when no subtitle covers the playhead; TTS is queued
     * again only for an existing subtitle.
     */
    fun updateCurrentSubtitleText(text: String) {
        val subtitle = currentExistRecordSection?.findRecordSubtitle(currentPts)
        subtitle?.text = text
        explainSurfaceView.setPlayingSubtitleText(text)
        explainSurfaceView.requestRender()
        if (editSetting.ttsSetting.enable && subtitle != null) {
            editSetting.ttsSetting.voiceSpeaker?.let { voiceSpeaker ->
                TtsGenerator.instance().addTtsTransferTask(subtitle, voiceSpeaker.voice)
            }
        }
    }

    /**
     * Receives results after startRecording attaches this dispatcher to RecordManager.
     */
    override fun onNuiResult(nuiResult: NuiManager.NuiResult) {
        handleNuiResult(nuiResult)
    }

    //按栈顺序撤销录音操作
    fun undoRecord() {
        // Does nothing on an empty stack; otherwise vibrates for 70 ms and pops one operation
        // under the lock, with hooks and listeners called while it is still held.
        if (recordUndoOperations.isNotEmpty()) {
            justVibrate(context, 70L)
            synchronized(recordSectionsLock) {
                val operation: RecordOperation = recordUndoOperations.removeLast()
                if (operation.recordOperationType == RECORD_OPERATION_TYPE_DELETE) {
                    //开始位置的片段恢复到列表头部
                    if (operation.recordSection.startPts == 0L) {
                        // A restored clip goes to the head only if it starts at 0, otherwise to
                        // the end, so list order is not rebuilt by start pts.
                        recordSections.add(0, operation.recordSection)
                    } else {
                        recordSections.add(operation.recordSection)
                    }
                } else if (operation.recordOperationType == RECORD_OPERATION_TYPE_ADD) {
                    // Undoing an ADD removes the clip and appends every clip it overwrote.
                    recordSections.remove(operation.recordSection)
                    //恢复被覆盖的录音片段
                    recordSections.addAll(operation.overrideRecordSections)
                }

                onUndoRecord(operation)
                if (editSetting.ttsSetting.enable) {
                    //tts重新生成
                    if (context is EditActivityCallbackListener) {
                        context.doTtsGenerate()
                    }
                }

                timeLineListener?.onTimeLineRecordChanged(recordSections, true)
                undoStatusChangeListener?.onUndoChanged(lastRecordOperation())
            }
        }
    }

    /**
     * Forwarded only when the context implements EditActivityCallbackListener.
     */
    fun onFirstFrameRender() {
        if (context is EditActivityCallbackListener) {
            context.onFirstFrameRender(mediaSection)
        }
    }

    //DELETE 操作后 , 将最后操作的片段移到之前最近一段录音之后
    fun deletedRecordSectionResort() {
        // Shifts the last operation's clip to begin 10 µs after the nearest clip ending before its
        // start, keeping its length: [4,000,000, 6,000,000] after a clip ending 3,000,000 becomes
        // [3,000,010, 5,000,010]; list order is unchanged and nothing moves when no earlier clip
        // exists.
        val recordOperation = lastRecordOperation()
        if (recordOperation != null &&
            recordOperation.recordSection != null &&
            recordSections.isNotEmpty()
        ) {
            val operateRecordSection = recordOperation.recordSection
            var overrideRecordSection: RecordSection? = null
            val iterator = recordSections.listIterator(recordSections.size)
            while (iterator.hasPrevious()) {
                val recordSection = iterator.previous()
                if (operateRecordSection.startPts > recordSection.endPts) {
                    overrideRecordSection = recordSection
                    break
                }
            }

            overrideRecordSection?.let {
                val recordDuration = operateRecordSection.endPts - operateRecordSection.startPts
                operateRecordSection.startPts = it.endPts + 10
                operateRecordSection.endPts = operateRecordSection.startPts + recordDuration
            }
        }
    }

    interface PlayingRecordChangedListener {
        fun onPlayingRecordChanged(recordSection: RecordSection?)
    }

    interface TimeLineListener {
        /**
         * Called with forceUpdate true after deletes and undo, and false when a recording starts.
         */
        fun onTimeLineRecordChanged(recordSections: List<RecordSection>, forceUpdate: Boolean = false)

        // 时间轴滑动位置更新
        fun setCurrentPts(pts: Long)

        fun onCameraTimeLineDataUpdate(recordSections: List<RecordSection>)

        //当前播放指针
        fun getCurrentPtsInTimeLine(): Long

        fun getCameraPartOffsetPts(): Long

        fun calculateCameraTimelinePts(currentPts: Long, recordSections: List<RecordSection>): Long

        fun onImageRecordDeleted(currentPts: Long, recordSections: List<RecordSection>): Long

        fun rollBackPts(pts: Long): Long

        fun onImageTimeLineEndPts(): Long

        fun forceCameraRecordSectionEnd(recordSection: RecordSection): Long

        fun onImageRecordComplete(currentPts: Long, recordSections: List<RecordSection>): Long

        fun onCameraCaptureThumbnailOperation(cameraCaptureThumbnailOperation: CameraCaptureThumbnailOperation)

        fun adjustScrollDistance(currentPts: Long)
    }

    /**
     * onStateChanged receives every status assignment, including repeats of the same status.
     */
    interface PreViewListener {
        fun onFrameRender(pts: Long)
        fun onStateChanged(status: Status)
    }

    interface RecordAbortListener {
        fun onProgressOnEnd(isEos: Boolean = true)
    }

    /**
     * Receives null once the undo stack is empty.
     */
    interface UndoStatusChangeListener {
        fun onUndoChanged(recordOperation: RecordOperation?)
    }

    /**
     * Top of the undo stack, i.e. what undoRecord would revert next, or null when empty.
     */
    fun lastRecordOperation() = recordUndoOperations.takeIf { it.isNotEmpty() }?.last()

    /**
     * Always shows the paused state; only GONE forces the pause icon hidden regardless of
     * hidePauseIcon.
     */
    fun setPauseIconVisibleWhenWindowShow(visibility: Int) {
        //GONE 时隐藏暂停图标 , 其他情况按 hidePauseIcon 决定
        if (visibility == View.GONE) {
            explainSurfaceView.setPlayingStatus(false, true)
        } else {
            explainSurfaceView.setPlayingStatus(false, hidePauseIcon())
        }
    }
}
