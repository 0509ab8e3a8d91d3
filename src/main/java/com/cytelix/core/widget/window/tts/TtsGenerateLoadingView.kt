/*
 * Shows a loading overlay while TTS audio is generated, and tells a listener which action started
 * the generation once it finishes. show() records the triggering action, makes the view visible
 * and attaches it to TtsGenerator so that onEvent receives progress, complete and fail events.
 * onEvent posts every event through a Handler, so label changes and callbacks run on that
 * Handler's thread. close() hides the view and detaches it, so no further events arrive until the
 * next show().
 */
package com.cytelix.core.widget.window.tts

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.cytelix.core.R
import com.cytelix.core.nui.TtsGenerator
import com.cytelix.core.nui.TtsGenerator.Companion.TtsGenerateListener

class TtsGenerateLoadingView : FrameLayout, TtsGenerateListener {

    // 音频是生成完成后去做什么操作
    private var showWindowFromAction = SHOW_WINDOW_FROM_GENERATE
    private var listener: TtsGenerateLoadingListener? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)
            .inflate(R.layout.tts_generate_loading_view, this, true)
        // An empty click listener makes the overlay clickable, so it consumes taps and views
        // underneath get none while it is shown.
        setOnClickListener {
            // 点击不处理
        }
        findViewById<ImageView>(R.id.loading_close).setOnClickListener {
            close()
        }
        Glide.with(context)
            .load(R.mipmap.tts_loading)
            .into(findViewById(R.id.loading_gif))
    }

    companion object {
        const val SHOW_WINDOW_FROM_GENERATE = 0 // 点击开始生成变声
        const val SHOW_WINDOW_FROM_PLAY = 1 // 点击播放
        const val SHOW_WINDOW_FROM_EXPORT = 2 // 点击导出
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the view, and
     * onEvent posts through it whatever thread TtsGenerator calls from.
     */
    private val updateHandler = Handler()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context)
            .inflate(R.layout.tts_generate_loading_view, this, true)
        setOnClickListener {
            // 点击不处理
        }
        findViewById<ImageView>(R.id.loading_close).setOnClickListener {
            close()
        }
        Glide.with(context)
            .load(R.mipmap.tts_loading)
            .into(findViewById(R.id.loading_gif))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context)
            .inflate(R.layout.tts_generate_loading_view, this, true)
        setOnClickListener {
            // 点击不处理
        }
        findViewById<ImageView>(R.id.loading_close).setOnClickListener {
            close()
        }
        Glide.with(context)
            .load(R.mipmap.tts_loading)
            .into(findViewById(R.id.loading_gif))
    }

    fun setTtsGenerateLoadingListener(listener: TtsGenerateLoadingListener) {
        this.listener = listener
    }

    fun isShow(): Boolean {
        return visibility == VISIBLE
    }

    /**
     * Attaching here starts event delivery, and resetting the label clears any percentage left
     * from an earlier run.
     */
    fun show(showWindowFromType: Int = SHOW_WINDOW_FROM_GENERATE) {
        showWindowFromAction = showWindowFromType
        this@TtsGenerateLoadingView.visibility = VISIBLE
        TtsGenerator.attach(this)
        findViewById<TextView>(R.id.loading_text).text = "变声中"
    }

    /**
     * Used by the close button, on completion and on failure; detaching stops further events from
     * reaching this view.
     */
    fun close() {
        this@TtsGenerateLoadingView.visibility = GONE
        TtsGenerator.detach(this)
        findViewById<TextView>(R.id.loading_text).text = "变声中"
    }

    /**
     * A progress value updates the label only when it is an Int above zero, e.g. 37 gives "变声中
     * 37%"; a value of 0 or a non-Int leaves the label unchanged.
     */
    override fun onEvent(event: Int, obj: Any?) {
        updateHandler.post {
            when (event) {
                // 进度
                TtsGenerator.TTS_GENERATE_EVENT_PROGRESS -> {
                    (obj as? Int)?.let { progress ->
                        if (progress > 0) {
                            findViewById<TextView>(R.id.loading_text).text = "变声中 ${progress}%"
                        }
                    }
                }

                // 生成完成
                TtsGenerator.TTS_GENERATE_EVENT_COMPLETE -> {
                    // This second post runs after any messages already queued, such as pending
                    // progress updates; the listener gets the action from the last show() before
                    // the view is closed.
                    updateHandler.post {
                        listener?.ttsGenerateCompleteFromAction(showWindowFromAction)
                        close()
                    }
                }

                TtsGenerator.TTS_GENERATE_EVENT_FAIL -> {
                    // On failure the view only closes and the listener is not called.
                    close()
                }
            }
        }
    }

    /**
     * Implemented by the host; actionType is the value passed to show(), normally one of the
     * SHOW_WINDOW_FROM_* constants.
     */
    interface TtsGenerateLoadingListener {
        fun ttsGenerateCompleteFromAction(actionType: Int)
    }

}
