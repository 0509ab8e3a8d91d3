/*
 * Plays a still image as a timed preview: it loads a scaled bitmap on a background thread, then
 * redraws it on a timer while a simulated timestamp advances in microseconds. Each render is an
 * MSG_WHAT_RENDER message on renderControlHandler. In the Playing state a tick draws the image,
 * reports the timestamp, extends the recording section and schedules the next tick about 50 ms
 * later, adjusted against decoded recording audio. Stopping, deleting and undoing a recording
 * re-sort and repack the record sections, and the timeline listener then picks the new position.
 */
package com.cytelix.core.dispatcher.preview

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher.Companion.Status
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordOperation
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.util.getImageWidthHeight
import com.cytelix.core.util.imagePathToBitmap
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.module_base.util.CommonUtil
import kotlin.comparisons.compareValues

class PreviewImageDispatcher(
        mediaSection: MediaSection,
        private val context: Context,
        private val explainSurfaceView: ExplainSurfaceView,
        val preViewListener: BasePreviewDispatcher.PreViewListener,
        editSetting: EditSettings
) : BasePreviewDispatcher(mediaSection, context, explainSurfaceView, preViewListener, editSetting) {

    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    private var bitmap: Bitmap? = null
    /**
     * Tick period in milliseconds; each Playing tick moves currentPts forward by this times 1000,
     * that is 50,000 µs.
     */
    private val renderInterval = 50L

    init {
        recoveryFromData()
    }

    override fun onPrepare() {
        // Decoding runs on the pool thread, and the first render message is posted only after the
        // size fields and the bitmap are assigned.
        GlobalThreadPool.submit {
            val time = System.currentTimeMillis()
            getImageWidthHeight(mediaSection.mediaPath).apply {
                imageWidth = this[0]
                imageHeight = this[1]
            }
            bitmap = imagePathToBitmap(mediaSection.mediaPath, imageWidth, imageHeight, CommonUtil.getScreenWidth(context), CommonUtil.getScreenHeight(
                context
            ))
            Log.e("bitmap", "load cost = ${System.currentTimeMillis() - time} , bitmap with = ${bitmap?.width} , height = ${bitmap?.height}")
            renderControlHandler?.sendEmptyMessage(MSG_WHAT_RENDER)
        }
    }

    override fun onSeekTo(seekTime: Long) {
        super.onSeekTo(seekTime)
        // Converts milliseconds to the microsecond unit used by record sections, so seeking to
        // 2,000 ms gives 2,000,000.
        currentPts = seekTime * 1000
        //主动触发一次onRender，刷新预览图片
        renderControlHandler?.removeCallbacksAndMessages(null)
        renderControlHandler?.sendEmptyMessage(MSG_WHAT_RENDER)

        // Seeking beyond the end of the last section marks playback complete.
        if (recordSections.isNotEmpty() && currentPts > recordSections.last().endPts) {
            status = Status.Complete
        }
    }

    override fun onRenderFrame() {
        super.onRenderFrame()
        val startTime = System.currentTimeMillis()
        // The bitmap stays null until onPrepare's load finishes, so earlier ticks only request a
        // render.
        if (bitmap != null) {
            explainSurfaceView.setImageDrawer(bitmap!!, imageWidth, imageHeight, mediaSection.mediaPath)
        }
        explainSurfaceView.requestRender()
        if (status == Status.Playing) {
            findCurrentRecordSection(currentPts)

            if (currentPts == 0L) {
                onFirstFrameRender()
            }

            preViewListener.onFrameRender(currentPts)

            //如果正在录音，更新当前录音段的endPts，刷新时间轴
            if (isRecording) {
                recordingSection?.also {
                    it.endPts = currentPts
                }
                timeLineListener?.onTimeLineRecordChanged(recordSections)
                // While recording over an existing section, that section is deleted under the
                // shared lock.
                synchronized(recordSectionsLock) {
                    if (currentExistRecordSection != null) {
                        deleteCurrentRecordSection()
                    }
                }
            }

            //未在录音且已到达时间轴末尾，结束播放循环
            if (!isRecording &&
                    currentPts >= (timeLineListener?.onImageTimeLineEndPts() ?: 0L)
            ) {
                status = Status.Complete
                explainSurfaceView.setPlayingStatus(false, hidePauseIcon())
            } else {
                val decoder = recordDecodeTask
                // The delta is how far decoded audio, placed at its section start, runs ahead of
                // the preview in ms. For example, audio 1,200,000 plus start 3,000,000 minus
                // currentPts 4,000,000 gives 200 ms, so the next delay shrinks by 5 ms. When audio
                // lags, the delay grows by 5 ms.
                val avSyncDelay = if (decoder != null && currentExistRecordSection != null) {
                    val audioPtsToPreviewPtsDeltaTimeMs =
                            (decoder.getAudioPts() + currentExistRecordSection!!.startPts -
                                    currentPts) / 1000
                    Log.e("dispatcher", "videoAudioDeltaTimeMs = $audioPtsToPreviewPtsDeltaTimeMs ")
                    if (audioPtsToPreviewPtsDeltaTimeMs > 0) {
                        -5L
                    } else {
                        5L
                    }
                } else {
                    0L
                }
                val renderCost = System.currentTimeMillis() - startTime
                // For example, 50 + 5 - 60 ms of render cost gives -5, which is raised to 0 so the
                // next tick fires at once.
                val delay = (renderInterval + avSyncDelay - renderCost).coerceAtLeast(0)
                Log.e("dispatcher", "delay = $delay , avSyncDelay = $avSyncDelay ,renderCost = $renderCost")
                // The position advances by a fixed step per tick rather than by elapsed wall-clock
                // time.
                currentPts += 1000 * renderInterval
                renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, delay)
            }
        } else if (status == Status.Pause) {
            Log.e("dispatcher", "pause isImageDrawerPreparing = ${explainSurfaceView.isImageDrawerPreparing()}")
            // While paused, polling every 5 ms continues only as long as the drawer is still
            // preparing, so the image appears once it is ready.
            if (explainSurfaceView.isImageDrawerPreparing()) {
                renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 5)
            }
        }
    }

    override fun onStopRecord(recordSection: RecordSection, recordOutputAvailable: Boolean) {
        super.onStopRecord(recordSection, recordOutputAvailable)
        updateRecordSections()
        // The listener may move the playhead; with no listener, currentPts stays where it is.
        currentPts = timeLineListener?.onImageRecordComplete(currentPts, recordSections) ?: currentPts
        findCurrentRecordSection(currentPts)
    }

    override fun onDeleteRecordSection(removedIndex: Int) {
        super.onDeleteRecordSection(removedIndex)
        updateRecordSections()
        deletedRecordSectionResort()
        val pts = timeLineListener?.onImageRecordDeleted(currentPts, recordSections) ?: currentPts
        // Playback stops before the playhead moves to the position the listener chose.
        setPlayingStatus(false)
        currentPts = pts
        findCurrentRecordSection(currentPts)
    }

    override fun onUndoRecord(recordOperation: RecordOperation) {
        super.onUndoRecord(recordOperation)
        updateRecordSections()
        val pts = timeLineListener?.onImageRecordDeleted(currentPts, recordSections) ?: currentPts
        setPlayingStatus(false)
        currentPts = pts
        findCurrentRecordSection(currentPts)
    }

    /**
     * Sorts the sections by startPts, then shifts each section and its subtitles left so they lie
     * back to back from 0 with 100,000 µs gaps. For example, 500k–1,500k and 2,000k–2,600k become
     * 0–1,000k and 1,100k–1,700k.
     */
    private fun updateRecordSections() {
        synchronized(recordSectionsLock) {
            recordSections.apply {
                if (size > 1) {
                    sortWith(object : Comparator<RecordSection> {
                        override fun compare(o1: RecordSection?, o2: RecordSection?): Int {
                            return compareValues(o1!!.startPts, o2!!.startPts)
                        }
                    })
                }
                var startTime = 0L
                for (section in this) {
                    val startPts = section.startPts
                    val endPts = section.endPts
                    val distance = startPts - startTime
                    section.startPts = startTime
                    section.endPts = endPts - distance
                    for (subtitle in section.recordSubtitles) {
                        subtitle.startPts -= distance
                        subtitle.endPts -= distance
                    }
                    //相邻录音段之间保留100ms间隔
                    startTime = section.endPts + 100000
                }
            }
        }
        // The listener is notified after the lock is released, with the true flag.
        timeLineListener?.onTimeLineRecordChanged(recordSections, true)
    }


    override fun isRecordPrepared(): Boolean {
        // Recording may begin only while the preview is not playing.
        return status == Status.Pause || status == Status.Complete
    }

    override fun onReplay() {
        super.onReplay()
        currentPts = 0
        renderControlHandler?.sendEmptyMessage(MSG_WHAT_RENDER)
    }

    override fun onStartRecording(recordingSection: RecordSection) {
        super.onStartRecording(recordingSection)
        // Starting a recording after completion restarts the render loop, so currentPts advances
        // with the recording.
        if (status == Status.Complete) {
            status = Status.Playing
            explainSurfaceView.setPlayingStatus(true, hidePauseIcon())
            renderControlHandler?.sendEmptyMessageDelayed(MSG_WHAT_RENDER, 0)
        }
    }

    override fun availablePlay(): Boolean {
        return recordSections.isNotEmpty()
    }

    override fun hidePauseIcon(): Boolean {
        return recordSections.isEmpty()
    }
}
