/*
 * Runs one background thread that turns subtitle text into mp3 speech files, taking
 * TtsTransferTask items one at a time from a static blocking queue shared by every generator
 * instance. Before taking tasks, the thread fetches an app key and token over HTTP and initializes
 * the native TTS engine. The engine then streams mp3 bytes through onTtsDataCallback into the
 * current task's file and reports END, ERROR or CANCEL through onTtsEventCallback, which wakes the
 * waiting loop through a shared lock. Speech that runs more than half a second past its subtitle
 * is sped up with an ffmpeg atempo filter, and the result is stored on the subtitle. Listeners
 * registered in the companion receive progress, complete and fail events, and accept decides which
 * subtitles still need synthesis.
 */
package com.cytelix.core.nui

import android.content.Context
import android.util.Log
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeTtsCallback
import com.alibaba.idst.nui.NativeNui
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSubtitle
import com.cytelix.core.bean.SubtitleTtsData
import com.cytelix.core.bean.TtsTransferTask
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls
import com.cytelix.module.http.http.RequestBody
import com.cytelix.module_base.AppContext
import com.cytelix.module_base.util.ToastUtil
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max
import okhttp3.MediaType
import okhttp3.Request
import org.json.JSONObject

/**
 * A worker thread that is also the engine's callback, so the callbacks run on the engine's threads
 * while run() waits on lock.
 */
class TtsGenerator : Thread("TtsGeneratorTask"), INativeTtsCallback {

    private val TAG = "TtsGeneratorTask"

    /**
     * Replaced by a fresh engine on each successful token fetch in initialize, and released when
     * run() exits.
     */
    private var nuiTtsInstance: NativeNui = NativeNui(Constants.ModeType.MODE_TTS)
    /**
     * Checked only at the top of the loop and right after take(), so clearing it does not wake a
     * thread that is blocked waiting for a task.
     */
    private var running = true
    /**
     * Set only by clearAndAddTtsTransferTasks; the other add methods leave it unchanged, so
     * progress percentages refer to the last cleared batch.
     */
    private var taskCount = 0
    /**
     * Also cleared from the callback thread on two ERROR codes, which makes the loop initialize
     * again before taking the next task.
     */
    private var initialized = false
    /**
     * Raised once per initialize call and reset to 0 on success; the loop gives up once it exceeds
     * 5, that is, after six failed attempts in a row.
     */
    private var initialRetryCount = 0

    private val lock = Object()
    // The event that ended the current synthesis (END, ERROR or CANCEL), set under lock.
    private var ttsEndEvent: INativeTtsCallback.TtsEvent? = null
    /**
     * Set before startTts, so an ERROR callback can put this task back on the queue.
     */
    private var currentTtsTransferTask: TtsTransferTask? = null
    /**
     * The file stream that onTtsDataCallback appends to; it is swapped for a new one per task.
     */
    private var ttsMp3FileOutputStream: FileOutputStream? = null


    override fun run() {
        Log.e(TAG, "run  , thread = ${Thread.currentThread().name}")
        while (running) {
            if (!initialized) {
                initialize()
            }
            if (!initialized) {
                // retry
                if (initialRetryCount > 5) {
                    // notify fail
                    Log.e(TAG, "initializedRetryCount  =$initialRetryCount , notify fail")
                    notifyFail()
                    ttsTransferTaskBlockingQueue.clear()
                    running = false
                }
                // Retries start again at once, with no pause; after a give-up, running is false
                // and the loop exits to release the engine.
                continue
            }

            // Blocks until a task is queued.
            val ttsTransferTask = ttsTransferTaskBlockingQueue.take()
            /**
             * 判断是否释放， 如果释放了且当前缓存了任务，继续将未完成的任务写回队列
             */
            if (!running) {
                /**
                 * 重新唤醒时，将当前正在执行的任务重置，并且加入队列
                 */
                addTtsTransferTask(
                    ttsTransferTask.recordSubtitle,
                    ttsTransferTask.voiceId
                )
                // The re-add goes through accept, so a subtitle that already has matching audio is
                // dropped; the static queue lets the next instance() thread pick up the task.
                break
            }
            /**
             *  更新进度
             */
            notifyProgress()

            currentTtsTransferTask = ttsTransferTask
            val recordSubtitle = ttsTransferTask.recordSubtitle
            // Each task gets its own file named by System.nanoTime(), under the app cache TTS
            // directory.
            val ttsMp3File = createFile(AppContext.instance(), "mp3")
            ttsMp3FileOutputStream = FileOutputStream(ttsMp3File)
            // The voice is set per task, because consecutive tasks may use different voices.
            nuiTtsInstance.setparamTts("font_name", ttsTransferTask.voiceId)
            // Blank text skips the engine entirely and stores an empty path. accept then counts
            // the subtitle as done while its text and voice stay unchanged.
            val subtitleTtsData = if (recordSubtitle.text.isBlank()) {
                SubtitleTtsData("", 0, recordSubtitle.text, ttsTransferTask.voiceId)
            } else {
                // Cleared before starting, so an end event left over from the previous task is not
                // taken as this task's end.
                synchronized(lock) { ttsEndEvent = null }
                val ttsRet = nuiTtsInstance.startTts(
                    "1",
                    "",
                    recordSubtitle.text
                )
                /**
                 *  等待 TTS_EVENT_END 或者 TTS_EVENT_ERROR 或者 TTS_EVENT_CANCEL 事件回调
                 */
                synchronized(lock) {
                    // Blocks until onTtsEventCallback records END, ERROR or CANCEL, also when it came
                    // before this wait; a startTts that failed brings no event. After END all mp3
                    // chunks have been written by onTtsDataCallback.
                    while (ttsRet == 0 && ttsEndEvent == null) lock.wait()
                }
                /**
                 *  文件写入完毕，做调速、存储时长等功能
                 */
                ttsMp3FileOutputStream?.close()
                // The durations share the unit of startPts and endPts, which the log divides by
                // 1000 to print milliseconds; in that unit, 500000 below is half a second.
                val ttsDuration = VideoUitls.getDuration(ttsMp3File.absolutePath)
                val subDuration = recordSubtitle.endPts - recordSubtitle.startPts
                var result =
                    SubtitleTtsData(
                        ttsMp3File.absolutePath,
                        ttsDuration,
                        recordSubtitle.text,
                        ttsTransferTask.voiceId
                    )
                Log.e(
                    TAG,
                    "text = ${recordSubtitle.text} \n  voice = ${ttsTransferTask.voiceId} , ttsDuration = ${ttsDuration / 1000} ms, subDuration = ${subDuration / 1000} ms ,ttsMp3File = ${ttsMp3File.absolutePath} , queue size = ${ttsTransferTaskBlockingQueue.size}"
                )
                // 调速
                val tempoSpeed = ttsDuration.toFloat() / subDuration.toFloat()
                // Only lengthening is corrected. Example: a 3,000,000 TTS file against a 2,000,000
                // subtitle gives a difference of 1,000,000 and a tempo of 1.5, so atempo=1.50. A
                // zero-length subtitle gives an infinite tempo, which fails the < 100 check.
                if ((ttsDuration - subDuration) > 500000L && tempoSpeed < 100.0f && tempoSpeed > 0.5) {
                    // Keeps two decimals, so a ratio of 1.5 becomes "1.50" and 1.2345 becomes
                    // "1.23".
                    val speedStringValue = DecimalFormat(".00").format(tempoSpeed)
                    Log.e(TAG, "")
                    val ttsMp3FileSpeed = createFile(AppContext.instance(), "mp3")
                    // -vn drops any video stream, and -y overwrites the freshly created output
                    // path.
                    val ffmpegCommand =
                        "-i ${ttsMp3File.absolutePath} -vn -af \"atempo=${speedStringValue}\" -y ${ttsMp3FileSpeed.absolutePath}"
                    val ffmpegRet = FFmpeg.execute(ffmpegCommand)
                    // On success the unsped file is deleted and the result takes the new path and
                    // re-measured duration; on failure the unsped result stands.
                    if (ffmpegRet == RETURN_CODE_SUCCESS) {
                        val adjustedDuration = VideoUitls.getDuration(ttsMp3FileSpeed.absolutePath)
                        ttsMp3File.delete()
                        result = SubtitleTtsData(
                            ttsMp3FileSpeed.absolutePath,
                            adjustedDuration,
                            recordSubtitle.text,
                            ttsTransferTask.voiceId
                        )
                        Log.e(
                            TAG,
                            "ffmpegRet = success , speed = $speedStringValue , duration = ${adjustedDuration / 1000} ms, subDuration = ${subDuration / 1000} ms "
                        )
                    } else {
                        Log.e(TAG, "ffmpegRet = $ffmpegRet")
                    }
                } else {
                    // Logged whenever no speed change is attempted, including when the overrun is
                    // 500000 or less.
                    Log.e(TAG, "tempoSpeed = $tempoSpeed ,  out of range [0.5 - 100]")
                }
                // Only a synthesis that reached END keeps its file; otherwise the empty path makes
                // accept() queue the subtitle again.
                if (ttsEndEvent == INativeTtsCallback.TtsEvent.TTS_EVENT_END) result
                else SubtitleTtsData("", 0, recordSubtitle.text, ttsTransferTask.voiceId)
            }
            /**
             * 更新子标题数据
             */
            recordSubtitle.subtitleTtsData = subtitleTtsData
            /**
             * 判断队列为空，通知任务执行完毕
             */
            notifyCompleteIfNecessary()
        }
        // Reached after release() or after initialization is abandoned; a later instance() call
        // then starts a new thread.
        running = false
        nuiTtsInstance.tts_release()
    }

    /**
     * Enqueues only when accept says the subtitle lacks current audio for this voice; put() on
     * this unbounded queue does not block.
     */
    fun addTtsTransferTask(recordSubtitle: RecordSubtitle, voiceId: String) {
        if (accept(recordSubtitle, voiceId)) {
            ttsTransferTaskBlockingQueue.put(
                TtsTransferTask(
                    recordSubtitle,
                    voiceId
                )
            )
        }
    }

    /**
     * Unlike addTtsTransferTask, this queues every subtitle without an accept check and without
     * touching taskCount.
     */
    @Throws(InterruptedException::class)
    fun addTtsTransferTasks(recordSubtitles: List<RecordSubtitle>, voiceId: String) {
        for (recordSubtitle in recordSubtitles) {
            ttsTransferTaskBlockingQueue.put(TtsTransferTask(recordSubtitle, voiceId))
        }

    }


    /**
     * The -1 counts the task just taken as not yet done. Example: with taskCount 10 and 7 still
     * queued after take(), 10 - 7 - 1 = 2 gives 20%. Nothing is sent while taskCount is 0.
     */
    private fun notifyProgress() {
        val completeCount = taskCount - ttsTransferTaskBlockingQueue.size - 1
        val validCompleteCount = max(completeCount, 0)
        if (taskCount > 0) {
            val percent = ((validCompleteCount.toFloat() / taskCount.toFloat()) * 100).toInt()
            Log.e(
                TAG,
                "completeCount = $validCompleteCount , totalCount = $taskCount , progress = $percent"
            )
            for (generateListener in generateListeners) {
                generateListener.onEvent(TTS_GENERATE_EVENT_PROGRESS, percent)
            }
        }
    }

    /**
     * Fires after each task that leaves the queue empty, so tasks added one by one can produce
     * several COMPLETE events.
     */
    private fun notifyCompleteIfNecessary() {
        if (ttsTransferTaskBlockingQueue.isEmpty()) {
            for (generateListener in generateListeners) {
                generateListener.onEvent(TTS_GENERATE_EVENT_COMPLETE)
            }
        }
    }

    /**
     * Sent only from run(), once initialization has failed past the retry limit.
     */
    private fun notifyFail() {
        for (generateListener in generateListeners) {
            generateListener.onEvent(TTS_GENERATE_EVENT_FAIL)
        }
    }


    /**
     * Filters before clearing, so the accept check sees the subtitles' current data. cancelTts
     * ends any synthesis in progress with CANCEL, and that task then stores an empty path. Returns
     * false when no subtitle needs work.
     */
    fun clearAndAddTtsTransferTasks(
        recordSubtitles: List<RecordSubtitle>,
        voiceId: String
    ): Boolean {
        Log.e(TAG, "clearAndAddTtsTransferTasks , add transfer count = ${recordSubtitles.size}")
        val listToAdd = recordSubtitles.filter { accept(it, voiceId) }
        ttsTransferTaskBlockingQueue.clear()
        nuiTtsInstance.cancelTts("")
        /**
         * 更新任务总数
         */
        taskCount = listToAdd.size
        for (recordSubtitle in listToAdd) {
            ttsTransferTaskBlockingQueue.put(TtsTransferTask(recordSubtitle, voiceId))
        }
        /**
         * 是否有data
         */
        return ttsTransferTaskBlockingQueue.size > 0
    }

    /**
     * Each of the three end events is stored under lock and wakes the waiting loop in run(); other
     * events are ignored.
     */
    override fun onTtsEventCallback(event: INativeTtsCallback.TtsEvent, task_id: String?, ret_code: Int) {
        when (event) {
            INativeTtsCallback.TtsEvent.TTS_EVENT_END -> {
                synchronized(lock) {
                    ttsEndEvent = event
                    lock.notify()
                }
            }
            INativeTtsCallback.TtsEvent.TTS_EVENT_ERROR -> {
                Log.e(TAG, "error = $ret_code")
                ToastUtil.showToast("生成 tts_event_error: $ret_code")
                /**
                 * 需要重新初始化的错误码：将当前任务放回队列
                 */
                if (ret_code == 144003 || ret_code == 144006) {
                    // The task goes back on the queue before run() wakes up, and initialized =
                    // false forces a new token and engine before that task is taken again.
                    currentTtsTransferTask?.let {
                        ttsTransferTaskBlockingQueue.put(it)
                    }
                    initialized = false
                }
                synchronized(lock) {
                    ttsEndEvent = event
                    lock.notify()
                }
            }
            INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL -> {
                synchronized(lock) {
                    ttsEndEvent = event
                    lock.notify()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Appends each mp3 chunk in arrival order; a null chunk or a write to a closed stream is
     * swallowed.
     */
    override fun onTtsDataCallback(info: String?, length: Int, data: ByteArray?) {
        try {
            ttsMp3FileOutputStream?.write(data)
        } catch (throwable: Throwable) {
            // 写入失败时忽略
        }
    }

    override fun onTtsVolCallback(vol: Int) {
    }


    /**
     * Posts an empty JSON map to the token URL and expects code 0, with data.appkey and
     * data.token. Any non-2xx response, non-zero code, failed engine init or exception leaves
     * initialized false and counts as one attempt.
     */
    private fun initialize() {
        val paramMap: MutableMap<String, Any> = mutableMapOf()

        val requestBody = RequestBody.buildOfString(paramMap)

        val request = Request.Builder()
            .url(ProduceCenterService.getAliyunNuiTokenUrl())
            .post(okhttp3.RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody))
            .build()

        // Counted before the request, so an attempt that throws also counts toward the limit.
        initialRetryCount++
        try {
            val call = NuiManager.okHttpClient.newCall(request)
            val response = call.execute()
            if (response.isSuccessful) {
                val json = JSONObject(response.body()?.string())
                if (json.has("code") && json.getInt("code") == 0) {
                    val data = json.getJSONObject("data")
                    val ttsAppKey = data.getString("appkey")
                    val ttsToken = data.getString("token")
                    val genInitTicket = NuiHelper.genInitTicket(ttsAppKey, ttsToken)
                    // The old engine is released and replaced before tts_initialize, so each retry
                    // starts from a new engine bound to this callback.
                    nuiTtsInstance.tts_release()
                    nuiTtsInstance = NativeNui(Constants.ModeType.MODE_TTS)
                    val initRet = nuiTtsInstance.tts_initialize(
                        this, genInitTicket,
                        Constants.LogLevel.LOG_LEVEL_VERBOSE, false
                    )
                    if (initRet == 0) {
                        initialized = true
                        // These parameters are applied only after a successful init, and they hold
                        // for every later task until the next re-initialization.
                        nuiTtsInstance.setparamTts("sample_rate", "16000");
                        nuiTtsInstance.setparamTts("speed_level", "1.0");
                        nuiTtsInstance.setparamTts("encode_type", "mp3");
                        initialRetryCount = 0
                    }
                } else {
                    ToastUtil.showToast("tts generator get nui token fail : code = ${json.getInt("code")}")
                }
            } else {
                ToastUtil.showToast("tts generator get nui token fail : ${response.code()}")
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    companion object {

        /**
         * The current generator thread; instance() replaces it once it has stopped running.
         */
        private var instance: TtsGenerator? = null

        fun isGeneratorWorking(): Boolean {
            return instance != null && instance!!.isRunning()
        }

        /**
         * Starts a new thread when there is none or the previous one stopped. The queue and
         * listeners are static, so they carry over to the new instance.
         */
        fun instance(): TtsGenerator {
            if (instance == null || !instance!!.isRunning()) {
                instance = TtsGenerator()
                instance!!.start()
            }
            return instance!!
        }

        /**
         * Static, so tasks outlive the thread that was meant to process them.
         */
        var ttsTransferTaskBlockingQueue: LinkedBlockingQueue<TtsTransferTask> =
            LinkedBlockingQueue()

        fun createFile(context: Context, extension: String): File {
            return File(
                FileUtils.getDirectoryAppCache(context, "TTS"),
                "tts_${System.nanoTime()}.${extension}"
            )
        }

        /**
         * Pushes the current progress right away; notifyProgress sends it to every registered
         * listener, not only the new one.
         */
        fun attach(ttsGenerateListener: TtsGenerateListener) {
            generateListeners.add(ttsGenerateListener)
            instance?.notifyProgress()
        }

        /**
         * Removes every entry equal to the listener, so one registered twice is fully detached.
         */
        fun detach(ttsGenerateListener: TtsGenerateListener) {
            val each = generateListeners.iterator()
            while (each.hasNext()) {
                val item = each.next()
                if (item == ttsGenerateListener) {
                    each.remove()
                }
            }
        }

        /**
         * True as soon as any subtitle in any record section still needs synthesis for this voice.
         */
        fun isTtsPreparing(mediaSections: List<MediaSection>, voiceId: String): Boolean {
            for (mediaSection in mediaSections) {
                for (recordSection in mediaSection.recordSections) {
                    for (recordSubtitle in recordSection.recordSubtitles) {
                        if (accept(recordSubtitle, voiceId)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Example: stored data with text "hi" and an empty path, or with text that no longer
         * matches, or with another voice, needs work; matching text, voice and a non-empty path
         * does not.
         */
        private fun accept(recordSubtitle: RecordSubtitle, voiceId: String): Boolean {
            /**
             * ttsData == null
             */
            val ttsData = recordSubtitle.subtitleTtsData ?: return true
            /**
             * 已有文本但音频路径为空
             */
            if (ttsData.ttsText.isNotBlank() && ttsData.ttsPath.length == 0) {
                return true
            }
            /**
             * text != recordSubtitle.text
             */
            if (ttsData.ttsText != recordSubtitle.text) {
                return true
            }
            /**
             *  voiceId != ttsData.ttsVoiceId
             */
            if (ttsData.ttsVoiceId != voiceId) {
                return true
            }
            return false
        }

        /**
         * Notified from the generator thread, and from the caller's thread during attach.
         */
        var generateListeners: MutableList<TtsGenerateListener> = mutableListOf()

        interface TtsGenerateListener {
            fun onEvent(event: Int, arg: Any? = null)
        }

        fun hasTtsTransferTask(): Boolean {
            return ttsTransferTaskBlockingQueue.size > 0
        }

        /**
         * Sent with an integer percent from 0 to 100 as arg.
         */
        const val TTS_GENERATE_EVENT_PROGRESS = 1

        const val TTS_GENERATE_EVENT_COMPLETE = 2

        const val TTS_GENERATE_EVENT_FAIL = 3
    }

    /**
     * Reports the flag only; a thread blocked in take() still counts as running.
     */
    fun isRunning(): Boolean {
        return running
    }

    /**
     * Only clears the flag: the current task finishes, and a thread waiting in take() exits after
     * the next task arrives and is re-queued.
     */
    fun release() {
        running = false
    }
}
