/*
 * Wraps the native speech recogniser NativeNui so that buffered audio becomes streaming
 * transcription results for a listener. Construction starts a background handler thread and posts
 * a token request; a successful reply initializes the engine and sets the recognition parameters.
 * Callers append audio with enqueueRecordBytes, start with startDialog and end with stopRecord,
 * while the engine pulls audio through onNuiNeedAudioData, which drains the shared recordBytes
 * buffer under the instance lock. Partial results and sentence start and end events are parsed
 * from JSON and passed to the listener, tagged with the current RecordSection. Token init, engine
 * start, stop and release are all posted to the one handler thread, so they run in the order
 * posted.
 */
package com.cytelix.core.nui

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.util.toast
import com.cytelix.module.http.http.RequestBody
import com.cytelix.module_base.util.ToastUtil
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * The class is its own INativeNuiCallback: doNuiInit passes this to initialize, so engine events
 * and audio requests come back into the methods below.
 */
class NuiManager(
    private val context: Context,
    private val nuiResultListener: NuiResultListener
) : INativeNuiCallback {

    private val TAG = javaClass.simpleName

    /**
     * Replaced with a fresh engine on every token init and released in release, so code should
     * read it at call time and not keep a copy.
     */
    private var nuiInstance = NativeNui()
    /**
     * Set only by doNuiInit and cleared by the two error codes in onNuiEventCallback; checkNuiInit
     * reads it to decide whether a dialog may start.
     */
    private var initSuccess = false
    /**
     * A single thread runs every posted engine task in turn, so a stop posted before a start
     * always runs first.
     */
    private val handlerThread: HandlerThread = HandlerThread("nui process_thread")
    private val handler: Handler

    // 录音数据
    private var recordBytes = byteArrayOf()
    /**
     * Holds the last finished call so that the next doTokenInit can cancel it before issuing
     * another.
     */
    private var tokenRequestCall: Call? = null
    /**
     * Attached unchanged to each NuiResult built in handleAsrResult; null is allowed.
     */
    private var recordingSection: RecordSection? = null

    // 录音是否停止
    private var stopRecord = false

    /**
     * The token fetch makes a blocking network call, so it is posted to the handler thread instead
     * of running in the constructor.
     */
    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        handler.post { doTokenInit() }
    }

    /**
     * nui 初始化前置校验
     */
    private fun checkNuiInit(): Boolean {
        // On false the retry is only posted, not awaited, so the current startDialog still does
        // nothing and a later call may succeed.
        if (initSuccess) {
            return true
        } else {
            ToastUtil.showToast("网络不佳，字幕可能无法生成")
        }

        // 尝试发请求
        handler.post { doTokenInit() }

        return false
    }


    /**
     *　获取token相关的然后init
     */
    private fun doTokenInit() {
        // 先取消一次
        tokenRequestCall?.cancel()

        // The token request sends a JSON body built from an empty map.
        val body = RequestBody.buildOfString(mapOf<String, Any>())
        val request: Request = Request.Builder()
            .url(ProduceCenterService.getAliyunNuiTokenUrl())
            .post(okhttp3.RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
            .build()
        try {
            // execute is synchronous and can block the handler thread up to the 100 second
            // timeouts, delaying every task posted after it.
            val newCall = okHttpClient.newCall(request)
            val response = newCall.execute()
            if (response.isSuccessful) {
                val jsonObject = JSONObject(response.body()?.string())

                // Only code 0 leads to engine init; any other code, or a failed HTTP status,
                // leaves initSuccess as it was.
                if (jsonObject.has("code") && jsonObject.getInt("code") == 0) {
                    val dataJsonObj = jsonObject.getJSONObject("data")

                    val appKey = dataJsonObj.getString("appkey")
                    val token = dataJsonObj.getString("token")
                    doNuiInit(token, appKey)
                }
            }
            tokenRequestCall = newCall
        } catch (t: Throwable) {
            // Network, parsing and init errors are all caught here and only printed, so a failed
            // fetch ends silently apart from the stack trace.
            t.printStackTrace()
        }
    }


    /**
     * 初始化Nui
     */
    private fun doNuiInit(token: String, appKey: String) {
        val workPath = CommonUtils.getModelPath(context)

        val debugPath = context.externalCacheDir.absolutePath + "/debug_" + System.currentTimeMillis()

        // The previous engine is released before a new one is created, so repeated token inits do
        // not leave two live engines.
        nuiInstance.release()
        nuiInstance = NativeNui()

        val result = nuiInstance.initialize(
            this, genInitParams(workPath, debugPath, token, appKey),
            Constants.LogLevel.LOG_LEVEL_VERBOSE, false
        )


        Log.e(TAG, "nui init appkey = $appKey , result = $result")
        // A zero return from initialize is treated as success; only then are the recognition
        // parameters applied.
        if (result == 0) {
            // 初始化成功后设定识别参数
            initSuccess = true
            nuiInstance.setParams(genParams())
        } else {
            ToastUtil.showToast("网络不佳，字幕可能无法生成 $result")
            initSuccess = false
        }
    }


    private fun genInitParams(workPath: String, debugPath: String, token: String, appKey: String): String {
        // Any exception yields an empty string, which is then passed to initialize as is.
        return try {
            val nls_config_jsonObject = JSONObject()
            nls_config_jsonObject.put(
                "app_key", appKey
            )
            nls_config_jsonObject.put(
                "token", token
            )
            nls_config_jsonObject.put(
                "url", "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1"
            )
            nls_config_jsonObject.put(
                "device_id", NuiUtils.getDeviceId()
            )
            nls_config_jsonObject.put(
                "workspace", workPath
            )
            nls_config_jsonObject.toString()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * 配置识别参数
     *
     * @return 识别参数
     */
    private fun genParams(): String {
        // Produces an object of the form {"nls_config":{...},"service_type":4}, or an empty string
        // if building it throws.
        return try {
            val nls_config = JSONObject()
            // 是否返回中间识别结果
            nls_config.put("enable_intermediate_result", true)
            // 是否启用语义断句
            nls_config.put("enable_semantic_sentence_detection", true)
            // 允许的最大结尾静音时长,单位为ms
            nls_config.put("max_sentence_silence", 200)
            // 是否开启返回词信息
            nls_config.put("enable_words", true)
            // 是否在后处理中执行文本规整
            nls_config.put("enable_inverse_text_normalization", true)
            val paramsJsonObject = JSONObject()
            paramsJsonObject.put("nls_config", nls_config)
            paramsJsonObject.put(
                "service_type", 4
            )
            paramsJsonObject.toString()
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * dialog参数
     *
     * @return dialog参数
     */
    private fun genDialogParams(): String {
        // Always yields the empty JSON object "{}", since nothing is added.
        return try {
            val dialog_param = JSONObject()
            dialog_param.toString()
        } catch (e: Throwable) {
            ""
        }
    }


    fun setRecordingSection(recordingSection: RecordSection?) {
        this.recordingSection = recordingSection
    }

    /**
     * Clears any audio queued earlier, then posts stopDialog ahead of the start task; both run on
     * the handler thread in that order, so a running dialog is ended before the next begins.
     */
    fun startDialog() {
        if (checkNuiInit()){
            stopRecord = false
            synchronized(this){
                recordBytes = ByteArray(0)
            }
            stopDialog()

            // 在 nui 线程中开始识别
            handler.post {
                val params: String = genDialogParams()
                val ret: Int = nuiInstance.startDialog(Constants.VadMode.TYPE_P2T, params)
                Log.e(TAG, "startDialog , ret = $ret")
            }
        }
    }

    /**
     * The flag is set before the lock is taken. If audio is still buffered, the stop is left to
     * onNuiNeedAudioData once it drains the buffer, so queued audio still reaches the engine.
     */
    fun stopRecord() {
        stopRecord = true

        synchronized(this) {
            Log.e(TAG, "stopRecord  , record bytes remains $$${recordBytes.size} bytes")
            if (recordBytes.size == 0) {
                stopDialog()
            }
        }
    }


    /**
     * Posted instead of called directly, so it is ordered with the other engine tasks and may be
     * posted more than once per dialog.
     */
    private fun stopDialog() {
        handler.post {
            val ret = nuiInstance.stopDialog()
            Log.e(TAG, "stopDialog  ,ret= $ret record bytes remains $$${recordBytes.size} bytes")
        }
    }

    /**
     * Copies into a new array on each call, so the cost grows with the buffer: 1800 buffered plus
     * 3200 new gives a 5000-byte array.
     */
    fun enqueueRecordBytes(byteArray: ByteArray) {
        synchronized(this) {
            val newBytes = ByteArray(recordBytes.size + byteArray.size)

            System.arraycopy(recordBytes, 0, newBytes, 0, recordBytes.size)
            System.arraycopy(byteArray, 0, newBytes, recordBytes.size, byteArray.size)

            Log.e(
                TAG, "enqueueRecordBytes , append origin bytes size = ${recordBytes.size} , " +
                        "bytes size = ${byteArray.size} , new size = ${newBytes.size} "
            )

            this.recordBytes = newBytes
        }
    }


    /**
     * Only partial results and sentence start and end are forwarded to the listener;
     * EVENT_ASR_RESULT is logged only, and other events are ignored.
     */
    override fun onNuiEventCallback(
        nuiEvent: Constants.NuiEvent?,
        resultCode: Int,
        arg2: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        Log.e(TAG, "onNuiEventCallback $nuiEvent , ${asrResult?.asrResult}")

        when (nuiEvent) {
            Constants.NuiEvent.EVENT_ASR_RESULT -> {
                Log.e(TAG, "识别结果 EVENT_ASR_RESULT  = ${asrResult?.asrResult}")
            }
            Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> {
                Log.e(TAG, "识别结果 PARTIAL_RESULT = ${asrResult?.asrResult}")
                handleAsrResult(asrResult, nuiEvent)
            }
            Constants.NuiEvent.EVENT_SENTENCE_START -> {
                Log.e(TAG, "识别结果 SENTENCE_START = ${asrResult?.asrResult}")
                handleAsrResult(asrResult, nuiEvent)
            }
            Constants.NuiEvent.EVENT_SENTENCE_END -> {
                Log.e(TAG, "识别结果 SENTENCE_END = ${asrResult?.asrResult} \n\n")
                handleAsrResult(asrResult, nuiEvent)
            }
            Constants.NuiEvent.EVENT_ASR_ERROR -> {
                Log.e(TAG, "Error resultCode = $resultCode")
                // For these two codes initSuccess is cleared, so the next startDialog shows the
                // toast and posts a new token init instead of starting.
                if (resultCode == 240068 || resultCode == 240070) {
                    initSuccess = false

                    toast("录音识别出错：$resultCode \n ${asrResult?.asrResult}")
                } else {
                    toast("网络不佳，字幕可能无法生成：$resultCode")
                }
            }
            else -> {}
        }
    }

    override fun onNuiAudioStateChanged(state: Constants.AudioState?) {
        // nothing to do
    }

    override fun onNuiAudioRMSChanged(rms: Float) {
        // nothing to do
    }

    /**
     * Hands the engine up to len bytes from the front of the buffer and returns how many were
     * copied. For example, 5000 buffered and 3200 requested copies 3200, keeps 1800 and returns
     * 3200; the next call returns 1800. An empty buffer returns 0.
     */
    override fun onNuiNeedAudioData(buffer: ByteArray?, len: Int): Int {
        synchronized(this) {
            Log.e(TAG, "onNuiNeedAudioData , request size =" + len + " , byteArray capacity = " + buffer?.size + " , recordBytes size = " + recordBytes.size)

            // Never reads more than is buffered: with 0 bytes queued readSize is 0 and the buffer
            // stays empty.
            val readSize = min(len, recordBytes.size)

            // 截取buffer
            System.arraycopy(recordBytes, 0, buffer, 0, readSize)

            // 截剩余的
            val newRecordBytes = ByteArray(recordBytes.size - readSize)
            System.arraycopy(recordBytes, readSize, newRecordBytes, 0, newRecordBytes.size)

            this.recordBytes = newRecordBytes

            // This covers stopRecord having been called while audio remained: the read that
            // empties the buffer ends the dialog. Once the buffer is empty, each later read posts
            // stopDialog again.
            if (stopRecord && newRecordBytes.size == 0) {
                Log.e(TAG, "onNuiNeedAudioData , all buffer complete")
                stopDialog()
            }

            Log.e(
                TAG,
                "onNuiNeedAudioData , read complete ------- readSize = $readSize , " +
                        "remain size = ${newRecordBytes.size}"
            )

            return readSize
        }
    }


    override fun onNuiVprEventCallback(event: Constants.NuiVprEvent?) {
        // nothing to do
    }

    /**
     *　nui 释放
     */
    fun release() {
        // Drops any pending tasks, then releases the engine on the handler thread after the task
        // it is running (a token init may replace the engine), and stops the thread.
        handler.removeCallbacksAndMessages(null)
        handler.post { nuiInstance.release() }
        handlerThread.quitSafely()
    }


    /**
     * 处理nui识别结果
     */
    private fun handleAsrResult(asrResult: AsrResult?, nuiEvent: Constants.NuiEvent?) {
        // Expects a JSON string whose "payload" object holds index, result and time, with "words"
        // optional and defaulting to an empty array; a missing required key throws JSONException
        // out of the engine callback.
        if (asrResult != null) {
            val resultString = asrResult.asrResult
            val nlsResultJsonObject =
                JSONObject(resultString).getJSONObject("payload")
            val wordsJsonArray =
                if (nlsResultJsonObject.has("words")) nlsResultJsonObject.getJSONArray("words") else JSONArray()

            val index = nlsResultJsonObject.getInt("index")
            val text = nlsResultJsonObject.getString("result")
            val time = nlsResultJsonObject.getLong("time")
            val nuiResult = NuiResult(
                index, text, time, nuiEvent, wordsJsonArray, recordingSection
            )
            nuiResultListener.onNuiResult(nuiResult)
        }
    }


    /**
     * onNuiResult is called from onNuiEventCallback, on whatever thread the engine uses for
     * callbacks.
     */
    interface NuiResultListener {
        @Throws(JSONException::class)
        fun onNuiResult(nuiResult: NuiResult)
    }

    /**
     * timeMs is the payload's "time" value and wordsJsonArray its "words" array, both passed on
     * unchanged.
     */
    data class NuiResult(
        val index: Int,
        val text: String,
        val timeMs: Long,
        val event: Constants.NuiEvent?,
        val wordsJsonArray: JSONArray,
        val recordingSection: RecordSection?
    )

    companion object {

        /**
         * Shared by all instances and built on the first token request, with long timeouts and
         * retries on connection failure.
         */
        val okHttpClient: OkHttpClient by lazy {
            OkHttpClient().newBuilder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .connectionPool(
                    ConnectionPool(100, 5, TimeUnit.MINUTES)
                ).retryOnConnectionFailure(true)
                .build()
        }

        /**
         * 从 assets 拷贝 nui 资源文件，使用前需调用
         */
        fun init(context: Context) {
            // doNuiInit takes its workspace from CommonUtils.getModelPath, so this copy should run
            // before any instance is constructed.
            CommonUtils.copyAssetsData(context)
        }
    }

}
