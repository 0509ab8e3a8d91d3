/*
 * Drives a horizontally scrolling timeline strip whose scroll offset stands for a playback
 * position, for three sources: camera record sections, 1800 image cells of one media path, and a
 * video whose thumbnails are decoded on the global thread pool. One of the init methods binds a
 * preview dispatcher and fills the adapter, framed by half-screen spacer items at both ends; the
 * dispatcher then calls back through the TimeLineListener overrides. scrollDistance and
 * pxOfDuration are the shared state: each conversion between pixels and time goes through them,
 * with pts in microseconds and pxOfDuration in pixels per millisecond. Scrolls from touch and from
 * setPlayTime both pass through onScrolled, which updates scrollDistance and seeks the dispatcher.
 */
package com.cytelix.core.widget.timeline

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.cytelix.core.R
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_COMPLETE_UPDATE
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_CREATE
import com.cytelix.core.bean.CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION
import com.cytelix.core.bean.CameraCaptureThumbnailOperation
import com.cytelix.core.bean.CameraCaptureVideo
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.dispatcher.preview.PreviewImageDispatcher
import com.cytelix.core.dispatcher.preview.PreviewVideoDispatcher
import com.cytelix.core.edit.timeline.TimeLineRecyclerView
import com.cytelix.core.edit.timeline.TimeLineScrollControlLayout
import com.cytelix.core.mediacodec.BaseMediaCodecDecodeTask
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask
import com.cytelix.core.mediacodec.VideoThumbnailDecodeTask.ThumbnailFrame
import com.cytelix.core.util.thread.GlobalThreadPool
import com.cytelix.core.widget.timeline.TimeLineAdapter.TimeLineDistanceHolder
import com.cytelix.core.widget.timeline.TimeLineAdapter.TimeLineImage
import com.cytelix.module_base.extends_.disableRecyclerViewChangeAnimations
import com.cytelix.module_base.util.CommonUtil
import kotlinx.android.synthetic.main.layout_time_line.view.*
import org.jetbrains.anko.runOnUiThread
import kotlin.math.max

/**
 * The view listens to both the thumbnail decode task and the preview dispatcher, so its callbacks
 * may arrive off the main thread; methods that touch views wrap their work in runOnUiThread or
 * post it to scrollHandler.
 */
class TimeLineView : FrameLayout, BaseMediaCodecDecodeTask.MediaCodecDecodeTaskListener,
    VideoThumbnailDecodeTask.ThumbnailDecodeListener, BasePreviewDispatcher.TimeLineListener {
    val TAG = "TimeLineView"

    /**
     * Shared with each TimeLineDecoration, which receives it at construction; after any full
     * rebuild, item 0 and the last item are TimeLineDistanceHolder spacers.
     */
    internal val adapter = TimeLineAdapter(mutableListOf())

    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    private var videoThumbnailDecodeTask: VideoThumbnailDecodeTask? = null

    private var itemDecoration: TimeLineDecoration? = null

    private var previewDispatcher: BasePreviewDispatcher? = null

    /**
     * Handler() takes the looper of the thread that builds the view. setPlayTime posts here, and
     * onImageRecordDeleted and calculateCameraTimelinePts clear the queue so a pending jump
     * computed earlier cannot run after they pick a new position.
     */
    private val scrollHandler = Handler()

    /**
     * Set by the touch listener: true from a down or move until the following up or cancel.
     */
    private var isTouchScroll = false

    /**
     * Width in pixels of one thumbnail cell; together with pxOfDuration it fixes how much time one
     * cell covers.
     */
    private val thumbnailImageItemWidth =
        context.resources.getDimensionPixelSize(R.dimen.time_image_width)

    /**
     * Pixel width of all content cells, spacers excluded; set in image mode, and in video mode
     * also used to derive pxOfDuration.
     */
    private var totalScrollDistance: Int = 0

    /**
     * Horizontal offset in pixels from the left end of the list, kept by summing onScrolled deltas
     * and clamped at zero; several methods overwrite it directly to remove drift or to snap to a
     * section end.
     */
    private var scrollDistance: Int = 0

    /**
     * Pixels per millisecond. The default makes one cell cover 5000 ms: a 100 px cell gives 0.02
     * px/ms, so 1 s of pts is 20 px. Image mode switches to 2000 ms per cell and video mode
     * derives it from the decoded end pts.
     */
    private var pxOfDuration: Float = thumbnailImageItemWidth / 5000f

    /**
     * Pixel gap counted once after each camera record section when section widths are summed.
     */
    private val cameraDividerWidth = context.resources.getDimension(R.dimen.time_line_camera_divider)

    /**
     * The divider width expressed in microseconds at the default 5000 ms-per-cell scale, fixed at
     * construction: a 10 px divider at 0.02 px/ms is 500 ms, so 500,000. It does not follow later
     * changes to pxOfDuration.
     */
    private val cameraPartOffsetPts: Long = (cameraDividerWidth / pxOfDuration * 1000).toLong()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // Inflation must come first because frame_recycler_view and
        // time_line_scroll_control_layout are resolved from this layout.
        LayoutInflater.from(context).inflate(R.layout.layout_time_line, this)
        frame_recycler_view.adapter = adapter
        frame_recycler_view.layoutManager = layoutManager
        frame_recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Clamping keeps the offset, and so the seek time derived from it, from going
                // negative.
                scrollDistance = max(scrollDistance + dx, 0)
                time_line_scroll_control_layout.setScrollDistance(scrollDistance)
                Log.e(
                    TAG,
                    "dx = $dx , insertRecord scrollDistance = $scrollDistance , totalScrollDistance = $totalScrollDistance , ptsInTimeLine = ${getCurrentPtsInTimeLine()} , itemWidth = $thumbnailImageItemWidth"
                )
                // Pixels to milliseconds: 200 px at 0.02 px/ms is 10,000 ms. Programmatic scrollBy
                // calls also land here, so setPlayTime and adjustScrollDistance seek the
                // dispatcher as well.
                val timeInMs = (scrollDistance / pxOfDuration).toLong()
                previewDispatcher?.scrollSeekTo(timeInMs)
                context.runOnUiThread {
                    findViewById<TextView>(R.id.time_line_progress).text =
                        CommonUtil.stringForTime(timeInMs.toInt())
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only in camera mode, when a scroll stops at the right end of the list, the
                // offset is snapped to the computed end of the last record section (section widths
                // plus dividers), and the dispatcher is re-seeked only if that changed the value.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                    !recyclerView.canScrollHorizontally(1) &&
                    previewDispatcher is PreviewCameraDispatcher
                ) {
                    Log.e(TAG, "debugScrollDistance 右滑到尽头了")
                    previewDispatcher?.let {
                        if (it.recordSections.isEmpty()) {
                            // With no sections the offset resets to zero; the list itself is not
                            // scrolled and no seek is sent.
                            scrollDistance = 0
                        } else {
                            val distance = forceCameraRecordSectionEnd(it.recordSections.last())
                            if (scrollDistance != distance.toInt()) {
                                scrollDistance = distance.toInt()
                                // getCurrentPtsInTimeLine returns microseconds, so dividing by
                                // 1000 gives the milliseconds that scrollSeekTo also receives from
                                // onScrolled.
                                previewDispatcher?.scrollSeekTo(getCurrentPtsInTimeLine() / 1000)
                            }
                        }
                    }
                }
            }
        })

        // Any press or drag pauses playback before the list moves; returning false leaves the
        // event to the RecyclerView so normal scrolling still happens.
        frame_recycler_view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    isTouchScroll = true
                    previewDispatcher?.pause()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isTouchScroll = false
                }
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                debugScrollDistance()
            }

            return@setOnTouchListener false
        }

        frame_recycler_view.disableRecyclerViewChangeAnimations()
    }


    /**
     * Rebuilds the whole camera list on the UI thread: one spacer of half the screen width, each
     * section's CameraCaptureVideo in list order, then a closing spacer.
     */
    private fun setCameraThumbnailData(recordSections: List<RecordSection>) {
        context.runOnUiThread {
            val screenWidth = CommonUtil.getScreenWidth(context) / 2

            val data = mutableListOf<MultiItemEntity>()
            data.add(0, TimeLineDistanceHolder(screenWidth))
            recordSections.forEach {
                data.add(it.cameraCaptureVideo)
            }
            data.add(TimeLineDistanceHolder(screenWidth))
            adapter.setNewInstance(data)
        }
    }

    /**
     * Camera mode restores the default 5000 ms-per-cell scale, the one cameraPartOffsetPts was
     * computed with, fills the list from the section list and registers for dispatcher callbacks;
     * no decoration is added here.
     */
    fun initByCameraSection(previewCameraDispatcher: PreviewCameraDispatcher) {
        this.previewDispatcher = previewCameraDispatcher
        pxOfDuration = thumbnailImageItemWidth / 5000f

        setCameraThumbnailData(previewCameraDispatcher.mediaSection.recordSections)
        previewCameraDispatcher.timeLineListener = this
        this.previewDispatcher = previewCameraDispatcher
    }

    /**
     * Image mode builds 1800 cells of 2000 ms each, so the strip spans 3,600,000 ms; each
     * TimeLineImage carries its span in microseconds, e.g. cell 3 covers 6,000,000 to 8,000,000.
     * The scroll control layout is told to enforce a maximum distance, which setMaxScrollDistance
     * then sets from the recorded sections.
     */
    fun initByImageSection(previewDispatcher: PreviewImageDispatcher) {
        time_line_scroll_control_layout.setLimitMaxScrollDistance(true)
        this.previewDispatcher = previewDispatcher

        totalScrollDistance = thumbnailImageItemWidth * 1800

        pxOfDuration = thumbnailImageItemWidth / 2000f
        val data = mutableListOf<MultiItemEntity>()
        for (index in 0 until 1800) {
            data.add(TimeLineImage(previewDispatcher.mediaSection.mediaPath,
                index * 2000_000L, (index + 1) * 2000_000L))
        }

        val screenWidth = CommonUtil.getScreenWidth(context) / 2
        data.add(0, TimeLineDistanceHolder(screenWidth))
        data.add(TimeLineDistanceHolder(screenWidth))
        adapter.setNewInstance(data)
        // The decoration is rebuilt at the new scale before sections are handed to it;
        // itemDecoration is assigned inside runOnUiThread, so the next line relies on that block
        // having already run.
        setTimeLineDecoration(pxOfDuration)
        itemDecoration?.setRecordSections(previewDispatcher.recordSections)
        setMaxScrollDistance(previewDispatcher.recordSections)
        previewDispatcher.timeLineListener = this
    }

    /**
     * Video mode only starts the decode here; the list, the scale and listener registration wait
     * for onDataPrepared. The cell count steps up with duration / 1000: 30 gives 10 cells, 120
     * gives 20, 600 gives 50.
     */
    fun init(previewDispatcher: PreviewVideoDispatcher) {
        val startTime = System.currentTimeMillis()
        this.previewDispatcher = previewDispatcher

        val duration = previewDispatcher.videoInfo.duration / 1000
        val thumbnailCount = when {
            duration <= 10 -> 5
            duration in 11..60 -> 10
            duration in 61..300 -> 20
            else -> 50
        }
        Log.e(
            TAG,
            "init videoDuration = $duration , thumbnailCount = $thumbnailCount , frame_recycler_view.adpter = ${frame_recycler_view.adapter}"
        )

        // The decode task receives the pts of the end-of-stream frame held by the dispatcher's
        // frame cache.
        val eosFrameSnapShot = previewDispatcher.frameCacheManager.getEosFrameSnapShot()

        // The task is kept so onDetachedFromWindow can release it; this view is passed to it twice
        // as a listener.
        videoThumbnailDecodeTask =
            VideoThumbnailDecodeTask(previewDispatcher.videoInfo, eosFrameSnapShot.pts, thumbnailCount, this, this).apply {
                GlobalThreadPool.execute(this)
            }
    }

    fun stopRecyclerViewScroll() {
        frame_recycler_view.stopScroll()
    }

    /**
     * 滚动时间移动 / 时间跳转
     */
    fun setPlayTime(pts: Long) {
        // pts is in microseconds and the work is posted, so callers see the move only after the
        // queue runs. The target is pts / 1000 * pxOfDuration pixels and the list scrolls by its
        // difference from scrollDistance: at 0.02 px/ms, pts 10,000,000 with scrollDistance 150
        // gives 200 px and a 50 px scrollBy, which onScrolled adds back into scrollDistance.
        scrollHandler.post {
            Log.e(TAG, "setPlayTime-> currentPts = ${getCurrentPtsInTimeLine() / 1000}ms")
            findViewById<TextView>(R.id.time_line_progress).text =
                CommonUtil.stringForTime((pts / 1000).toInt())

            val distance = pts / 1000 * pxOfDuration
            val distanceOffset = distance - scrollDistance
            Log.e(
                TAG,
                "setPlayTime-> setPts = ${pts / 1000}ms , distance = $distance , scrollDistance = $scrollDistance ,distanceOffset = $distanceOffset"
            )
            Log.e(TAG, "setPlayTime  ---------------------")
            frame_recycler_view.scrollBy(distanceOffset.toInt(), 0)
            // For Long.MAX_VALUE the offset saturates at Int.MAX_VALUE, so the list runs to its
            // right end; scrollDistance is then replaced by the summed camera section widths.
            if (pts == Long.MAX_VALUE) {
                calculateCameraScrollDistance()
            }
        }
    }

    /**
     * Sums each section as totalDurationUs / 1000 * pxOfDuration plus one divider: two 3,000,000
     * µs sections at 0.02 px/ms with a 10 px divider give 70 + 70 = 140 px. An empty list sets
     * zero; with no dispatcher scrollDistance is left alone.
     */
    private fun calculateCameraScrollDistance() {
        previewDispatcher?.recordSections?.let {
            var calDistance = 0f
            it.forEach {
                calDistance += it.cameraCaptureVideo.totalDurationUs / 1000 * pxOfDuration + cameraDividerWidth
            }
            scrollDistance = calDistance.toInt()
            Log.e(TAG, "scrollDistance calculateCameraScrollDistance = $calDistance")
        }
    }

    override fun setCurrentPts(pts: Long) {
        // Stopping any fling first keeps its remaining deltas from moving the strip away from the
        // pts being set.
        stopRecyclerViewScroll()
        setPlayTime(pts)
    }

    override fun forceCameraRecordSectionEnd(recordSection: RecordSection): Long {
        return calculateRecordSectionEndDistance(recordSection)
    }

    /**
     * Moves the stored offset back by the pixel width of pts without scrolling the list and
     * returns 0; later onScrolled and setPlayTime calls work from the reduced value.
     */
    override fun rollBackPts(pts: Long): Long {
        val offset = (pts / 1000 * pxOfDuration).toInt()
        scrollDistance -= offset
        return 0
    }

    /**
     * Same sum as calculateCameraScrollDistance, but only up to and including the target section;
     * a null target, one not in the list, or a missing dispatcher yields 0. The float total is
     * truncated to Long.
     */
    private fun calculateRecordSectionEndDistance(targetRecordSection: RecordSection?): Long {
        var calDistance = 0f
        previewDispatcher?.recordSections?.let {
            val targetIndex = it.indexOf(targetRecordSection)
            if (targetIndex >= 0) {
                for (index in 0..targetIndex) {
                    val recordSection = it[index]
                    calDistance += recordSection.cameraCaptureVideo.totalDurationUs / 1000 * pxOfDuration + cameraDividerWidth
                    Log.e(
                        TAG,
                        "debugScrollDistance , index = $index , rc-startPts = ${recordSection.startPts} , rc-endPts = ${recordSection.endPts} , thumb-distance = $calDistance , thumb-endDistancePts = ${((calDistance - cameraDividerWidth) / pxOfDuration * 1000).toLong()}"
                    )
                }
                Log.e(
                    TAG,
                    "debugScrollDistance calculateCameraScrollDistance = $calDistance , cameraDividerWidth = $cameraDividerWidth , dividerPts = ${cameraDividerWidth / pxOfDuration * 1000}"
                )
            }

        }
        return calDistance.toLong()
    }

    /**
     * Logging run on each touch down, comparing the tracked offset with the computed end of the
     * last section.
     */
    private fun debugScrollDistance() {
        val lastRecordSection = previewDispatcher?.recordSections.let {
            if (it.isNullOrEmpty()) {
                null
            } else {
                it.last()
            }
        }
        Log.e(
            TAG,
            "debugScrollDistance scrollDistance = $scrollDistance , calculateDistance = ${
                calculateRecordSectionEndDistance(lastRecordSection)
            } , timeLinePts = ${getCurrentPtsInTimeLine()}"
        )
    }

    /**
     * 视频缩略图获取完毕具备回调
     */
    override fun onDataPrepared(
        thumbnailFrames: MutableList<ThumbnailFrame>,
        eosPts: Long,
    ) {
        // The scale is fitted so the cells exactly span the video: 10 cells of 100 px over an
        // eosPts of 30,000,000 µs give 1000 / 30,000,000 * 1000 ≈ 0.0333 px/ms.
        context.runOnUiThread {
            totalScrollDistance = thumbnailFrames.size * thumbnailImageItemWidth
            pxOfDuration = totalScrollDistance.toFloat() / eosPts * 1000f
            Log.e(
                TAG,
                "onDataPrepared ${findViewById<RecyclerView>(R.id.frame_recycler_view).computeHorizontalScrollOffset()} pxOfDuration = $pxOfDuration , scrollDistance = $scrollDistance , totalScrollDistance =$totalScrollDistance , 时间轴最后pts = ${(totalScrollDistance / pxOfDuration).toLong() * 1000}"
            )

            // Each frame's span is recomputed from its cell position at the new scale; in that
            // example frame 1 covers 3,000,000 to 6,000,000 µs.
            thumbnailFrames.forEachIndexed { index, thumbnailFrame ->
                thumbnailFrame.startPts = (thumbnailImageItemWidth * index / pxOfDuration).toLong() * 1000
                thumbnailFrame.endPts = (thumbnailImageItemWidth * (index + 1) / pxOfDuration).toLong() * 1000
            }

            val data = mutableListOf<MultiItemEntity>()
            data.addAll(0, thumbnailFrames)
            val screenWidth = CommonUtil.getScreenWidth(context) / 2
            data.add(0, TimeLineDistanceHolder(screenWidth))
            data.add(TimeLineDistanceHolder(screenWidth))
            adapter.setNewInstance(data)

            // In video mode the decoration and listener registration happen only here, so
            // dispatcher callbacks to this view start once thumbnails are listed; a detached view
            // has no dispatcher and skips this.
            previewDispatcher?.let {
                setTimeLineDecoration(pxOfDuration)
                itemDecoration?.setRecordSections(it.recordSections)
                it.timeLineListener = this@TimeLineView
            }
        }
    }

    /**
     * Replaces any existing decoration, so at most one is attached, with a new one built from the
     * shared adapter and the given scale.
     */
    private fun setTimeLineDecoration(pxOfDuration: Float) {
        context.runOnUiThread {
            itemDecoration?.let { frame_recycler_view.removeItemDecoration(it) }
            itemDecoration = TimeLineDecoration(adapter, pxOfDuration)
            findViewById<RecyclerView>(R.id.frame_recycler_view)
                .addItemDecoration(itemDecoration!!)
        }
    }

    /**
     * 视频缩略图获取具备回调
     */
    override fun onThumbnailFrameAvailable(thumbnailFrame: ThumbnailFrame) {
        Log.e(TAG, "$thumbnailFrame")

        // Matches the listed frame by startTime and redraws only that item; if the list is not
        // filled yet or no item matches, nothing is refreshed.
        context.runOnUiThread {
            adapter.data.find {
                it is ThumbnailFrame && it.startTime == thumbnailFrame.startTime
            }?.let {
                adapter.notifyItemChanged(adapter.data.indexOf(it))
            }
        }
    }

    override fun onTimeLineRecordChanged(recordSections: List<RecordSection>, forceUpdate: Boolean) {
        // forceUpdate rebuilds the decoration at the current scale before the sections are passed
        // in; otherwise an existing decoration, if any, just receives the new list.
        if (forceUpdate){
            setTimeLineDecoration(pxOfDuration)
        }
        itemDecoration?.setRecordSections(recordSections)
    }

    override fun onMediaCodecDecodeInit(success: Boolean, cause: Throwable?) {

    }

    override fun onImageRecordDeleted(currentPts: Long, recordSections: List<RecordSection>): Long {
        // Pending setPlayTime posts are dropped first. The cap is the last section's end plus 100
        // ms worth of pixels: at 0.05 px/ms an endPts of 4,000,000 µs gives 200 + 5 = 205 px. If
        // the offset is at or past that end, the position moves to endPts plus 100,000 µs, the
        // same 100 ms, and that pts is returned; otherwise currentPts comes back unchanged.
        scrollHandler.removeCallbacksAndMessages(null)
        // With nothing left, the strip returns to zero, scrolling is capped at zero, and 0 is
        // returned.
        if (recordSections.isEmpty()) {
            setPlayTime(0)
            findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance =
                0
            return 0
        } else {
            val lastRecordSection = recordSections.last()
            val endScrollDis = lastRecordSection.endPts / 1000 * pxOfDuration
            findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance =
                (100 * pxOfDuration + endScrollDis).toInt()
            if (scrollDistance >= endScrollDis) {
                val singleImageDuration = 100_000L
                val newPts = lastRecordSection.endPts + singleImageDuration
                setPlayTime(newPts)
                return newPts
            } else {
                return currentPts
            }
        }
    }

    /**
     * Same end-plus-100-ms cap as onImageRecordDeleted, or zero when there are no sections.
     */
    private fun setMaxScrollDistance(recordSections: List<RecordSection>) {
        if (recordSections.isNotEmpty()) {
            val lastRecordSection = recordSections.last()
            val scrollDis =
                lastRecordSection.endPts / 1000 * pxOfDuration + 100 * pxOfDuration
            findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance =
                scrollDis.toInt()
        } else {
            findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance =
                0
        }
    }

    /**
     * If the timeline position is past the start of the last section, it jumps 100 ms beyond that
     * section's end and the new pts is returned; otherwise, or with no sections, currentPts comes
     * back unchanged.
     */
    override fun onImageRecordComplete(currentPts: Long, recordSections: List<RecordSection>): Long {
        setMaxScrollDistance(recordSections)
        val newImagePts = getCurrentPtsInTimeLine()
        if (recordSections.isNotEmpty()) {
            if (newImagePts > recordSections.last().startPts) {
                val singleImageDuration = 100_000L
                val newPts = recordSections.last().endPts + singleImageDuration
                setPlayTime(newPts)
                return newPts
            } else {
                return currentPts
            }
        }
        return currentPts
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.e(TAG, "onDetachedFromWindow")
        // Releases the decode task and clears previewDispatcher, so later scroll seeks and
        // dispatcher-dependent branches do nothing.
        videoThumbnailDecodeTask?.release()
        previewDispatcher = null
    }

    override fun onImageTimeLineEndPts(): Long {
        // Converts the scroll cap back to microseconds: 205 px at 0.05 px/ms is 4100 ms, returned
        // as 4,100,000.
        val dis = findViewById<TimeLineScrollControlLayout>(R.id.time_line_scroll_control_layout).maxScrollDistance.toFloat()
        return (dis / pxOfDuration * 1000).toLong()
    }

    /**
     * scrollDistance / pxOfDuration gives milliseconds, times 1000 gives microseconds.
     */
    override fun getCurrentPtsInTimeLine(): Long = (scrollDistance / pxOfDuration * 1000).toLong()

    override fun onCameraTimeLineDataUpdate(recordSections: List<RecordSection>) {
        setCameraThumbnailData(recordSections)
    }

    override fun calculateCameraTimelinePts(currentPts: Long, recordSections: List<RecordSection>): Long {
        // Drops pending setPlayTime posts. With no sections both the strip and the returned pts go
        // to zero. Otherwise, when the offset is at or past the last section's end, the pts moves
        // cameraPartOffsetPts beyond it and scrollDistance is set to match at once, before the
        // posted setPlayTime runs; earlier positions return currentPts unchanged.
        scrollHandler.removeCallbacksAndMessages(null)
        var newPts = currentPts
        if (recordSections.isEmpty()) {
            setPlayTime(0)
            scrollDistance = 0
            newPts = 0
        } else {
            val lastRecordSection = recordSections.last()
            val distance = lastRecordSection.endPts / 1000 * pxOfDuration
            if (scrollDistance >= distance) {
                newPts = lastRecordSection.endPts + cameraPartOffsetPts
                setPlayTime(newPts)
                scrollDistance = (newPts / 1000 * pxOfDuration).toInt()
            }
        }
        Log.e(TAG, "calculateCameraTimelinePts , current scrollDistance = $scrollDistance , new scrollDistance =${(newPts / 1000 * pxOfDuration).toInt()}")
        return newPts
    }

    override fun adjustScrollDistance(currentPts: Long) {
        // Scrolls by the gap between the target pixel position and the stored offset, then
        // overwrites scrollDistance with the exact target, so the truncated dx that onScrolled
        // added leaves no drift.
        context.runOnUiThread {
            val oldScrollDistance = scrollDistance
            val distance = currentPts / 1000 * pxOfDuration
            val scrollOffset = distance - oldScrollDistance
            findViewById<TimeLineRecyclerView>(R.id.frame_recycler_view)
                .scrollBy(scrollOffset.toInt(), 0)
            scrollDistance = distance.toInt()
            Log.e(TAG, "adjustScrollDistance , scrollOffset = $scrollOffset , new scrollDistance = $scrollDistance , pts = $currentPts , timeLinePts = ${getCurrentPtsInTimeLine()}")
        }
    }

    override fun onCameraCaptureThumbnailOperation(cameraCaptureThumbnailOperation: CameraCaptureThumbnailOperation) {
        val filePath = cameraCaptureThumbnailOperation.cameraCaptureVideo?.videoPath
        // The index is looked up by video path before the UI post, so it reflects the list as it
        // stood at the call. CREATE inserts the video in startPts order; the other listed
        // operations refresh a matched item, while unmatched paths and other operation values
        // change nothing.
        val index = adapter.data.indexOfFirst {
            (it as? CameraCaptureVideo)?.videoPath == filePath
        }
        Log.e("thumb" , "updateRecordDurationUs operation = ${cameraCaptureThumbnailOperation.operation}，" +
                " index =$index" +
                " , section size = ${adapter.data.size-2}")
        context.runOnUiThread {
            when (cameraCaptureThumbnailOperation.operation) {
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_CREATE -> {
                    context.runOnUiThread {
                        cameraCaptureThumbnailOperation.cameraCaptureVideo?.let {
                            adapter.addData(findPositionToInsert(it.startPts), it)
                        }
                    }
                }
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_ADD, CAMERA_CAPTURE_THUMBNAIL_OPERATION_DURATION,
                CAMERA_CAPTURE_THUMBNAIL_OPERATION_COMPLETE_UPDATE, CAMERA_CAPTURE_THUMBNAIL_OPERATION_CACHE_READY ->
                    if (index >= 0) {
                        context.runOnUiThread {
                            adapter.run {
                                // data.lastIndex is the trailing spacer, so lastIndex - 1 is the
                                // last video cell; it alone gets a partial change carrying the
                                // operation as payload, and any other match refreshes the whole
                                // list.
                                if (index != data.lastIndex - 1) {
                                    notifyDataSetChanged()
                                } else {
                                    notifyItemChanged(index, cameraCaptureThumbnailOperation)
                                }
                            }
                        }
                    }
            }
        }
    }


    /**
     * Places the video after the last CameraCaptureVideo whose startPts is strictly smaller, or at
     * 1, right after the leading spacer, when none is. With videos at 1 and 2 starting at 0 and
     * 5,000,000 µs, a start of 3,000,000 goes to 2; an equal start goes before the matching video.
     */
    internal fun findPositionToInsert(startPts: Long): Int {
        val lastIndex =
            adapter.data.indexOfLast { it is CameraCaptureVideo && it.startPts < startPts }
        if (lastIndex < 0) return 1
        return lastIndex + 1
    }

    /**
     * Returns the divider offset fixed at construction, whatever the current scale.
     */
    override fun getCameraPartOffsetPts(): Long {
        return cameraPartOffsetPts
    }
}
