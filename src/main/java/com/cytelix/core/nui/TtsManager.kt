/*
 * Plays a spoken preview of a text in a chosen voice through the NativeNui TTS engine. When setup
 * is needed, it fetches a NuiToken from ProduceCenterService. Then, on its own handler thread, it
 * releases the old engine, builds and initializes a new one and sets its sample rate and speed.
 * Synthesis starts only once that succeeds, and the PCM chunks it returns are fed to a
 * PCMAudioPlayer. The listener from the latest play sees Loading at once, Playing on the start
 * event, and Normal when playback ends, setup fails, an error arrives or play is stopped.
 */
package com.cytelix.core.nui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeTtsCallback
import com.alibaba.idst.nui.NativeNui
import com.cytelix.core.http.NuiToken
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module_base.util.ToastUtil

@SuppressLint("StaticFieldLeak")
class TtsManager(private val context: Context) : INativeTtsCallback {

    private val TAG = "TtsManager"
    private var nuiTtsInstance = NativeNui(Constants.ModeType.MODE_TTS)
    interface TTSPreviewListener {
        fun onPreviewStatusChanged(previewStatus: PreviewStatus)
    }

    private var previewListener: TTSPreviewListener? = null
    private var pcmAudioPlayer: PCMAudioPlayer = PCMAudioPlayer()
    private var rxManager: RxManager = RxManager()

    private var voiceToken: NuiToken? = null
    private val handlerThread = HandlerThread("tts")

    /**
     * Must come before the handler below is built, because properties and init blocks run in
     * declaration order and the looper is only available once the thread has started.
     */
    init {
        handlerThread.start()
    }

    private val handler: Handler = Handler(handlerThread.looper)

    init {
        pcmAudioPlayer.setAudioPlayerCallback(object : PCMAudioPlayer.PCMAudioPlayerCallback {
            override fun playStart() {
            }

            // After a successful preview, this is what returns the listener to Normal;
            // TTS_EVENT_END alone does not.
            override fun playOver() {
                previewListener?.onPreviewStatusChanged(PreviewStatus.Normal)
            }
        })
    }

    private fun ttsInit(callback: ((Boolean) -> Unit)) {
        rxManager.reset()
        rxManager.add(
            ProduceCenterService.instance.getAliyunNuiToken()
                .subscribe(object : BaseResponseSubscriber<NuiToken>(true) {
                    override fun responseOnError(message: String?) {
                        super.responseOnError(message)
                        callback(false)
                    }

                    override fun responseOnNext(t: NuiToken) {
                        voiceToken = t
                        // Drops any setup still queued from an earlier token, so only the newest
                        // token's setup runs on the handler thread.
                        handler.removeCallbacksAndMessages(null)
                        handler.post {
                            // A fresh engine is built for each token, because the ticket made from
                            // appkey and token is given only through tts_initialize.
                            nuiTtsInstance.tts_release()
                            nuiTtsInstance = NativeNui(Constants.ModeType.MODE_TTS)
                            val ret =
                                nuiTtsInstance.tts_initialize(
                                    this@TtsManager,
                                    NuiHelper.genInitTicket(
                                        t.appkey,
                                        t.token
                                    ),
                                    Constants.LogLevel.LOG_LEVEL_VERBOSE,
                                    false
                                )
                            // A non-zero result leaves initialized false, so the next play fetches
                            // a token and tries again.
                            if (ret != 0) {
                                callback(false)
                            } else {
                                initialized = true
                                nuiTtsInstance.setparamTts("sample_rate", "16000")
                                nuiTtsInstance.setparamTts("speed_level", "1.0")
                                callback(true)
                            }
                        }
                    }
                })
        )
    }

    private var initialized = false
    private fun checkNuiAvailable(callback: ((Boolean) -> Unit)) {
        if (!initialized) {
            // When setup is needed, the callback runs later: inside the handler task on success,
            // or from the token request's error path. When already initialized, it runs at once on
            // the caller's thread.
            ttsInit {
                callback(it)
            }
        } else {
            callback(true)
        }
    }

    fun playTtsVoice(voiceId: String, text: String, previewListener: TTSPreviewListener) {
        this.previewListener = previewListener
        previewListener.onPreviewStatusChanged(PreviewStatus.Loading)
        pcmAudioPlayer.stop()
        checkNuiAvailable {
            // Reset so that the first data chunk of this synthesis starts the player again.
            startReceived = false
            if (it) {
                // Cancels a synthesis still running from an earlier play before the voice is
                // changed and the new text is started.
                nuiTtsInstance.cancelTts("")
                nuiTtsInstance.setparamTts("font_name", voiceId)
                nuiTtsInstance.startTts("1", "", text)
            } else {
                previewListener.onPreviewStatusChanged(PreviewStatus.Normal)
            }
        }
    }

    fun stopTtsPlay() {
        nuiTtsInstance.cancelTts("")
        pcmAudioPlayer.stop()
        previewListener?.onPreviewStatusChanged(PreviewStatus.Normal)
    }

    override fun onTtsEventCallback(
        event: INativeTtsCallback.TtsEvent,
        task_id: String,
        ret_code: Int
    ) {

        when (event) {
            INativeTtsCallback.TtsEvent.TTS_EVENT_START -> {
                previewListener?.onPreviewStatusChanged(PreviewStatus.Playing)
            }

            INativeTtsCallback.TtsEvent.TTS_EVENT_END -> {
                // Marks that no more data will come; status stays Playing until the player reports
                // playOver.
                pcmAudioPlayer.isFinishSend(true)
            }

            INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR -> {
                ToastUtil.showToast("试听 tts_event_error: $ret_code")
                // Only these two codes clear initialized, so the next play fetches a new token and
                // rebuilds the engine; other errors keep the current engine.
                if (ret_code == 144003 || ret_code == 144006) {
                    initialized = false
                }
                stopTtsPlay()
            }

            else -> {
            }
        }
    }

    private var startReceived = false
    override fun onTtsDataCallback(info: String, length: Int, data: ByteArray) {
        if (!startReceived) {
            startReceived = true
            pcmAudioPlayer.play()
        }
        pcmAudioPlayer.setAudioData(data)
    }

    override fun onTtsVolCallback(volume: Int) {
    }

    fun release(){
        handler.removeCallbacksAndMessages(null)
        // Released on the handler thread after a setup it is running, so the engine that setup
        // made is the one released.
        handler.post { nuiTtsInstance.tts_release() }
        // quitSafely still runs messages that are already due, so the release posted just above
        // runs before the looper stops.
        handlerThread.quitSafely()
        pcmAudioPlayer.stop()
    }
}
