/*
 * Video view built on the GSY standard player with its own layout: a tappable cover, a play or
 * retry button, a delayed loading indicator and current and total time labels. The time labels use
 * the player's duration and fall back to a length given through setVideoDuration while the player
 * still reports 0. resolveUIState sets visibility from the player state. showLoading and
 * hideLoading share one Handler, so only the newest loading request survives. A tap toggles play
 * and pause directly.
 */
package com.cytelix.module_base.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.cytelix.module_base.R
import com.cytelix.module_base.util.ToastUtil
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView

class SimpleLocalVideoPlayer : StandardGSYVideoPlayer {
    /**
     * Position to seek to when onPrepared fires; it is cleared there so the seek happens only
     * once.
     */
    private var startAndSeekPosition: Long = 0
    val TAG = "AlbumVideoPlayer"
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that creates the
     * view.
     */
    private val mDelayLoadingHandler = Handler()
    private var showProgressTime = true
    /**
     * Fallback duration for the time labels while getDuration() returns 0.
     */
    private var videoDuration: Int = 0


    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag) {}
    constructor(context: Context?) : super(context) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    override fun getLayoutId(): Int {
        return R.layout.layout_upload_options_video
    }

    override fun init(context: Context?) {
        super.init(context)
        findViewById<ImageView>(R.id.cover_image).setOnClickListener { mStartButton.performClick() }
    }

    override fun setViewShowState(view: View?, visibility: Int) {
        super.setViewShowState(view, visibility)
    }

    override fun updateStartImage() {
        if (mStartButton is ImageView) {
            val imageView = mStartButton as ImageView
            // No pause icon is needed, because the button is GONE while playing.
            if (mCurrentState == GSYVideoView.CURRENT_STATE_ERROR) {
                imageView.setImageResource(R.drawable.video_error_retry)
            } else {
                imageView.setImageResource(R.drawable.icon_video_play_big)
            }
        }
    }

    override fun startPlayLogic() {
        super.startPlayLogic()
    }

    override fun onError(what: Int, extra: Int) {
        super.onError(what, extra)
        if (!TextUtils.isEmpty(mUrl)) {
            // Only for non-network URLs: a "file:/" prefix is stripped, so "file:/sdcard/a.mp4"
            // becomes "sdcard/a.mp4", and a toast reports the failure.
            if (!mUrl.contains("http") && !mUrl.contains("https")) {
                mUrl = mUrl.replace("file:/", "")
                ToastUtil.showToast("视频无法播放")
            }
        }
    }

    fun setCover(uri: Uri) {
        Glide.with(context).load(uri).asBitmap().priority(Priority.HIGH)
            .fitCenter().dontAnimate().into(findViewById<ImageView>(R.id.cover_image))
    }

    fun setCover(filePath: String) {
        // The cover's current drawable is the placeholder, so the old image stays until the new
        // one loads.
        Glide.with(context).load(filePath).asBitmap().dontAnimate()
            .placeholder(findViewById<ImageView>(R.id.cover_image).drawable).priority(Priority.HIGH)
            .fitCenter().dontAnimate().into(findViewById<ImageView>(R.id.cover_image))
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (showProgressTime) findViewById<LinearLayout>(R.id.progress_text_container)
            .visibility = VISIBLE
        // progress is a seek bar percent: with progress 25 and duration 200000, the current label
        // shows the time for 50000.
        val duration = if (getDuration() == 0) videoDuration else getDuration()
        findViewById<TextView>(R.id.progress_text_current).text =
            CommonUtil.stringForTime(progress * duration / 100)
        findViewById<TextView>(R.id.progress_text_total).text =
            CommonUtil.stringForTime(duration)
    }


    fun setVideoDuration(videoDuration: Long) {
        // The Long is truncated to Int, and the labels are refreshed so the total shows before
        // preparation ends.
        this.videoDuration = videoDuration.toInt()
        resetProgressText()
    }

    override fun onPrepared() {
        super.onPrepared()
        // Once the player is prepared, its own duration replaces any fallback that was supplied.
        videoDuration = getDuration()
        Log.e(TAG, "onPrepared  startAndSeekPosition = $startAndSeekPosition")
        if (startAndSeekPosition > 0) {
            // Pausing before the seek leaves the video paused at the restored position.
            onVideoPause()
            seekTo(startAndSeekPosition)
            startAndSeekPosition = 0
        }
    }

    /**
     * States not listed here leave the views unchanged.
     */
    override fun resolveUIState(state: Int) {
        when (state) {
            GSYVideoView.CURRENT_STATE_NORMAL -> {
                setViewShowState(mThumbImageViewLayout, VISIBLE)
                setViewShowState(mStartButton, VISIBLE)
                hideLoading()
            }
            GSYVideoView.CURRENT_STATE_PREPAREING -> {
                // The indicator appears only if preparing lasts longer than 1000 ms. A quicker
                // move to playing calls hideLoading, which cancels it.
                showLoading(1000)
                setViewShowState(mThumbImageViewLayout, VISIBLE)
                updateStartImage()
            }
            GSYVideoView.CURRENT_STATE_PLAYING_BUFFERING_START -> {
                showLoading(500)
                updateStartImage()
            }
            GSYVideoView.CURRENT_STATE_ERROR -> {
                setViewShowState(mStartButton, VISIBLE)
                hideLoading()
                updateStartImage()
            }
            GSYVideoView.CURRENT_STATE_AUTO_COMPLETE -> {
                setViewShowState(mThumbImageViewLayout, VISIBLE)
                setViewShowState(mStartButton, VISIBLE)
                hideLoading()
                updateStartImage()
            }
            GSYVideoView.CURRENT_STATE_PLAYING -> {
                setViewShowState(mThumbImageViewLayout, INVISIBLE)
                setViewShowState(mStartButton, GONE)
                updateStartImage()
                hideLoading()
            }
            GSYVideoView.CURRENT_STATE_PAUSE -> {
                setViewShowState(mThumbImageViewLayout, INVISIBLE)
                setViewShowState(mStartButton, VISIBLE)
                hideLoading()
                updateStartImage()
            }
        }
    }

    private fun showLoading(delayMills: Long) {
        // Any pending show is cancelled first, so at most one delayed show is queued and the
        // latest delay wins.
        mDelayLoadingHandler.removeCallbacksAndMessages(null)
        mDelayLoadingHandler.postDelayed(
            {
                setViewShowState(
                    findViewById(R.id.loading_image),
                    VISIBLE
                )
            }, delayMills
        )
    }

    private fun hideLoading() {
        // Also drops a queued show, so the indicator cannot appear after it is hidden.
        mDelayLoadingHandler.removeCallbacksAndMessages(null)
        setViewShowState(findViewById(R.id.loading_image), INVISIBLE)
    }

    fun tryResume() {
        // Resumes a paused video in place when the manager exists, otherwise starts playback
        // through startPlayLogic.
        mPauseBeforePrepared = false
        if (mCurrentState == GSYVideoView.CURRENT_STATE_PAUSE) {
            try {
                if (mCurrentPosition >= 0 && gsyVideoManager != null) {
                    gsyVideoManager.start()
                    setStateAndUi(GSYVideoView.CURRENT_STATE_PLAYING)
                    // Transient audio focus is requested unless the player is set to release on
                    // focus loss.
                    if (mAudioManager != null && !mReleaseWhenLossAudio) {
                        mAudioManager.requestAudioFocus(
                            onAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                        )
                    }
                    mCurrentPosition = 0
                } else {
                    startPlayLogic()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            startPlayLogic()
        }
    }

    fun showProgressTime(show: Boolean) {
        showProgressTime = show
        // The flag also controls later progress callbacks, which show the container again only
        // while it is true.
        findViewById<LinearLayout>(R.id.progress_text_container).visibility =
            if (show) VISIBLE else GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setShowType is static, so the default scaling is applied again each time this view
        // attaches.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    override fun hideAllWidget() {
    }

    override fun onClickUiToggle() {
        // A tap toggles play and pause instead of showing or hiding the controls.
        clickStartIcon()
    }

    override fun touchDoubleUp() {
    }

    private fun resetProgressText() {
        // Sets the current time to 0 and the total to the known duration, with the same fallback
        // as the progress labels.
        val duration = if (getDuration() == 0) videoDuration else getDuration()
        findViewById<TextView>(R.id.progress_text_current).text =
            CommonUtil.stringForTime(0)
        findViewById<TextView>(R.id.progress_text_total).text =
            CommonUtil.stringForTime(duration)
    }

    override fun onAutoCompletion() {
        super.onAutoCompletion()
        resetProgressText()
    }

    override fun setProgressAndTime(
        progress: Int,
        secProgress: Int,
        currentTime: Int,
        totalTime: Int,
        forceChange: Boolean
    ) {
        // The progress listener is told only while playing.
        if (mGSYVideoProgressListener != null && mCurrentState == GSYVideoView.CURRENT_STATE_PLAYING) {
            mGSYVideoProgressListener.onProgress(progress, secProgress, currentTime, totalTime)
        }
        if (showProgressTime) findViewById<LinearLayout>(R.id.progress_text_container).visibility =
            VISIBLE
        val duration = if (getDuration() == 0) videoDuration else getDuration()
        findViewById<TextView>(R.id.progress_text_current).text =
            CommonUtil.stringForTime(currentTime)
        findViewById<TextView>(R.id.progress_text_total).text =
            CommonUtil.stringForTime(duration)
        if (!mHadSeekTouch && startAndSeekPosition > 0) {
        }
    }

    override fun onBufferingUpdate(percent: Int) {
        // post puts the update on the view's UI thread queue, and the state is read again when it
        // runs.
        post {
            if (mCurrentState != GSYVideoView.CURRENT_STATE_NORMAL
                && mCurrentState != GSYVideoView.CURRENT_STATE_PREPAREING
            ) {
                // Zero percentages are ignored. Others update the buffer bar and mBufferPoint.
                if (percent != 0) {
                    setTextAndProgress(percent)
                    mBufferPoint = percent
                    Debuger.printfLog("Net speed: " + netSpeedText + " percent " + percent)
                }
            }
        }
    }
}
