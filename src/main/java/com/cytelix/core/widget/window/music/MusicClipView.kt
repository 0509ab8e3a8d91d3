/*
 * Shows a background-music clip picker in which a ScrollLine chooses the clip start, an
 * AudioPlayer loops the track from there, and a wave view shows a repeating decorative bar
 * pattern. show() stores the player, duration and start, starts playback, and posts the wave
 * build; after the bars exist it attaches the scroll callback, places the line and paints bars
 * grey or white around it. Scrolling turns a percentage into a start time in microseconds, seeks
 * and repaints. updatePlayProgress paints the played part of the clip blue, right of the line.
 * close() pauses playback, hides the view and reports the chosen start.
 */
package com.cytelix.core.widget.window.music

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cytelix.core.R
import com.cytelix.core.http.MusicBean
import com.cytelix.core.mediacodec.AudioPlayer
import com.cytelix.core.util.formatSeconds
import com.cytelix.core.util.getDp
import com.cytelix.core.widget.AudioRecordView
import com.cytelix.core.widget.DBData
import com.cytelix.module_base.widget.rclayout.RCRelativeLayout

/**
 * Description : 背景音剪裁页面
 */
class MusicClipView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr){
    /**
     * Receives the outcome of close(): whether the clip was confirmed, and the start time in
     * microseconds taken from clipStartTime.
     */
    interface MusicClipListener {
        fun clipConfirm(confirmClip: Boolean, clipConfirmUs: Int)
    }


    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_music_clip_view, this, true)

        // 拦截选择裁剪视图区域的点击事件
        findViewById<RCRelativeLayout>(R.id.music_clip_title_container).setOnClickListener {

        }
        findViewById<TextView>(R.id.music_clip_cancel).setOnClickListener {
            close(false)
        }

        findViewById<TextView>(R.id.music_clip_confirm).setOnClickListener {
            close(true)
        }

        // A tap outside the panel counts as a confirm, not a cancel.
        setOnClickListener {
            close(true)
        }
    }

    val dbvUnit = 1200

    /**
     * Fixed bar heights that drawWaveLine cycles through in order, so the wave does not depend on
     * the track's audio.
     */
    val WAVE_DBV = listOf(
        dbvUnit * 6, dbvUnit * 8, dbvUnit * 10, dbvUnit * 12,
        dbvUnit * 16, dbvUnit * 14, dbvUnit * 12, dbvUnit * 10, dbvUnit * 8,
        dbvUnit * 10, dbvUnit * 12, dbvUnit * 10, dbvUnit * 8
    )

    private var mWaveDBV = WAVE_DBV
    /**
     * Index of the next height in mWaveDBV; it wraps back to 0 after the last entry.
     */
    private var mWaveDBV_Cursor = 0

    private fun genMusicWave(callback: () -> Unit) {
        // Posted so that measuredWidth is set when bars are counted; the cursor reset makes every
        // build start the pattern from its first height.
        findViewById<AudioRecordView>(R.id.pcm_wave_view)?.post {
            findViewById<AudioRecordView>(R.id.pcm_wave_view).recreate()
            mWaveDBV_Cursor = 0
            // One bar per getDp(2f) pixels of width, and the range is inclusive, so 300 px at 6 px
            // per bar gives 51 bars.
            val maxWaveCount = (findViewById<AudioRecordView>(R.id.pcm_wave_view).measuredWidth / getDp(2f)).toInt()
            for (i in 0..maxWaveCount) {
                drawWaveLine()
            }

            callback()
        }
    }

    private fun drawWaveLine() {
        if (mWaveDBV_Cursor > mWaveDBV.size - 1) {
            mWaveDBV_Cursor = 0
        }
        val realDBV = mWaveDBV[mWaveDBV_Cursor]
        findViewById<AudioRecordView>(R.id.pcm_wave_view).update(
            DBData(
                realDBV,
                -1,
                1
            )
        )
        mWaveDBV_Cursor++
    }

    fun isShow(): Boolean {
        return visibility == View.VISIBLE
    }

    private var musicDuration: Long = 0
    internal var clipStartTime: Int = 0
    private var audioPlayer: AudioPlayer? = null
    private var musicClipListener: MusicClipListener? = null

    fun show(musicClipListener: MusicClipListener, musicBean: MusicBean, audioPlayer: AudioPlayer, selectedMusicClipStartTimeUs: Int = 0) {
        // 创建背景音波纹视图
        genMusicWave {
            // This block runs after the rest of show(), so musicDuration and clipStartTime are
            // already set; setProgress gets the start and the duration in milliseconds, then the
            // duration in microseconds.
            setScrollViewListener(musicBean, audioPlayer)
            findViewById<ScrollLine>(R.id.scroll_line).setProgress(
                selectedMusicClipStartTimeUs / 1000L, musicDuration / 1000, musicDuration
            )
            updateLeftMatchingWaveLine(findViewById<ScrollLine>(R.id.scroll_line).xLocation)


            val first = runCatching { findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData.first() }
                .getOrNull()
            Log.e("clipView", "after updateLeftMatchingWaveLine , first = $first")
        }


        this.audioPlayer = audioPlayer
        // Reset so that the first progress report after opening is not dropped as a repeat.
        lastPlayProgressVal = -1
        visibility = View.VISIBLE
        musicDuration = musicBean.duration
        clipStartTime = selectedMusicClipStartTimeUs
        // Playback takes milliseconds, so a start of 45_000_000 µs becomes 45000.
        audioPlayer.loopPlayUrl(musicBean.musicPath, selectedMusicClipStartTimeUs / 1000)
        this.musicClipListener = musicClipListener
        bgMusicDurationColorConfig(formatSeconds((selectedMusicClipStartTimeUs / 1000000).toLong()), formatSeconds(musicBean.duration / 1000000))
    }

    private fun setScrollViewListener(musicBean: MusicBean, audioPlayer: AudioPlayer) {
        findViewById<ScrollLine>(R.id.scroll_line).addOnScrollProgressCallback(object : ScrollLine.OnScrollLineListener {
            override fun onStartProgress(progress: Int) {
                // Progress is a percentage of the track: for a 180_000_000 µs track, 25 gives
                // 45_000_000 µs, a seek to 45000 ms and a label of 45 s.
                val startTimeUs = (musicBean.duration * (progress / 100f)).toInt()
                clipStartTime = startTimeUs
                audioPlayer.seekTo(startTimeUs / 1000)
                updateLeftMatchingWaveLine(findViewById<ScrollLine>(R.id.scroll_line).xLocation)
                bgMusicDurationColorConfig(formatSeconds(startTimeUs / 1000000L), formatSeconds(musicBean.duration / 1000000))
            }

            override fun onUp() {

            }

        })
    }


    /**
     * Bars at or left of the line turn grey and the rest turn white, which also removes blue play
     * marks; nothing changes while the wave is empty or the index is past the last bar.
     */
    internal fun updateLeftMatchingWaveLine(xLocation: Int) {
        val datas = findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData
        if (datas.size > 0) {
            val index = findWaveLineDatasIndex(xLocation)
            if (datas.size > index) {
                datas.forEachIndexed { i, dbData ->
                    if (i <= index) {
                        dbData.color = Color.parseColor("#4e4e4e")
                    } else {
                        dbData.color = Color.parseColor("#FFFFFF")
                    }
                }
                findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
            }
        }
    }

    /**
     * Turns a pixel position into a bar index with the same getDp(2f) spacing as genMusicWave; the
     * result can be fractional.
     */
    private fun findWaveLineDatasIndex(xLocation: Int = findViewById<ScrollLine>(R.id.scroll_line).xLocation) =
        (xLocation / getDp(2f))

    /**
     * Confirm, cancel and an outside tap all come here, and each one reports clipStartTime in
     * microseconds.
     */
    fun close(confirmClip: Boolean) {
        audioPlayer?.pause()
        visibility = View.GONE
        musicClipListener?.clipConfirm(confirmClip, clipStartTime)
    }

    fun bgMusicDurationColorConfig(leftTxt: String, rightTxt: String) {
        val text = "<font color = \"#FFFFFF\">$leftTxt</font> <font color = \"#999999\">/ $rightTxt</font>"
        findViewById<TextView>(R.id.music_clip_duration_text).text = Html.fromHtml(text)
    }

    private var lastPlayProgressVal: Int = -1
    /**
     * 播放进度更新
     * @param progress  播放进度
     */
    fun updatePlayProgress(progress: Int) {
        // Repeated values are skipped; progress is divided by 1000 and compared with seconds, so
        // it is read as milliseconds.
        if (lastPlayProgressVal != progress) {
            lastPlayProgressVal = progress
            updateRightPlayerWaveLine(progress / 1000, (musicDuration / 1000000).toInt())
        }
    }


    private fun updateRightPlayerWaveLine(progress: Int = 0, totalProgress: Int) {
        Log.e("WaveLine", "progress = $progress , totalProgress = $totalProgress")
        var width = findViewById<AudioRecordView>(R.id.pcm_wave_view).width
        if (width == 0) {
            findViewById<AudioRecordView>(R.id.pcm_wave_view).post {
                width = findViewById<AudioRecordView>(R.id.pcm_wave_view).measuredWidth
            }
        }
        if (width == 0) {
            return
        }
        // Fraction of the clip played, in whole seconds from the clip start: with a start of 30 s,
        // a length of 180 s and a position of 105 s, this is 75 / 150 = 0.5.
        val curr = (progress - (clipStartTime / 1000000)).toFloat() / (totalProgress - (clipStartTime / 1000000))
        // Counts the bars right of the line and scales that count by the fraction; the multiply
        // and divide by getDp(2f) cancel, so 200 bars with the line at index 50 and 0.5 give 75.
        var right = ((findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData.size - findWaveLineDatasIndex()) * getDp(2f)) * curr
        right /= getDp(2f)
        var dataCount = 0
        if (findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData.size > 0) {
            // From the line's bar onward, bars turn blue while the count stays at or below right,
            // so the example colours 76 bars, indices 50 to 125; they stay blue until
            // updateLeftMatchingWaveLine repaints.
            findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData.forEachIndexed { index, dbData ->
                if (dataCount <= right.toInt() && index >= findWaveLineDatasIndex().toInt()) {
                    dbData.color = Color.parseColor("#389AFF")
                    dataCount++
                }
            }
            findViewById<AudioRecordView>(R.id.pcm_wave_view).invalidate()
        }

        Log.e("clipView", "updateRightPlayerWaveLine , data first = ${findViewById<AudioRecordView>(R.id.pcm_wave_view).dbData.first()}")
    }

    /**
     * 播放完成后，重置剪裁视图
     */
    fun playBgmComplete() {
        // Repainting grey and white clears the blue bars left by playback.
        updateLeftMatchingWaveLine(findViewById<ScrollLine>(R.id.scroll_line).xLocation)
    }
}
