/*
 * Renders a list of video and image sections with OpenGL onto the input surface of an AVC encoder,
 * muxes the encoded stream into an MP4 file, and returns that file's path. The constructor picks
 * an output size and creates the muxer. call() configures the encoder, trying smaller widths if
 * configuration fails, makes an EGL surface current on its own thread, and then walks the sections
 * in All or Part mode. writeDrawerData turns each section into frames through drawAndEncode, which
 * swaps the EGL buffer with a timestamp and drains encoder output into the muxer via
 * encodeSurfaceData. These steps share currentPtsOfAll, totalPts, the current drawers and
 * videoTrackIndex.
 */
package com.cytelix.core.export.task

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLExt
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.export.ExportMode
import com.cytelix.core.export.calculateDurationUs
import com.cytelix.core.export.preparePartExportSection
import com.cytelix.core.export.decode.VideoDecode
import com.cytelix.core.export.task.base.BaseExportTask
import com.cytelix.core.gles.drawer.BitmapDrawer
import com.cytelix.core.gles.drawer.IDrawer
import com.cytelix.core.gles.drawer.TextDrawer
import com.cytelix.core.gles.drawer.VideoDrawer
import com.cytelix.core.gles.egl.EGLSurfaceHolder
import com.cytelix.core.gles.renderer.OpenGLUtils
import com.cytelix.core.util.ExifInterfaceCompat
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.Rotation
import com.cytelix.core.util.getImageWidthHeight
import com.cytelix.core.util.getImageWidthHeightAdjustRotation
import com.cytelix.core.util.imagePathToBitmap
import com.cytelix.module_base.util.CommonUtil
import java.io.File
import java.nio.ByteBuffer

/**
 * 导出视频编辑内容到视频文件
 */
class VideoExportTask(
    private val context: Context,
    private val explainData: ExplainData,
    private val exportMode: ExportMode
) : BaseExportTask() {

    private val TAG = javaClass.simpleName

    /**
     * Assigned once in init, and returned by call() whether or not the export was cancelled.
     */
    private var outputPath: String
    /**
     * The default width and height are overwritten in init from availableOutputWidth and the
     * screen aspect ratio.
     */
    private var outputWidth: Int = 1080
    private var outputHeight: Int = 1440
    private var outputFps: Int = 25

    /**
     * Created in call(), not in the constructor, so release() and encodeSurfaceData depend on
     * call() having run first.
     */
    private lateinit var encodeCodec: MediaCodec
    private var mediaMuxer: MediaMuxer

    /**
     * Stays -1 until the encoder reports INFO_OUTPUT_FORMAT_CHANGED, and call() checks it to
     * decide whether the muxer was ever started.
     */
    private var videoTrackIndex = -1
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Indexed by the output buffer index from dequeueOutputBuffer, and refreshed when the encoder
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private lateinit var encodeOutputBuffers: Array<ByteBuffer>

    /**
     * Hold the decoder and drawers of the current section, plus the subtitle drawer, which is null
     * while no subtitle is showing.
     */
    private var videoDecodeInstance: VideoDecode? = null
    private var videoFrameDrawer: IDrawer? = null
    private var subtitleDrawer: TextDrawer? = null

    /**
     * Candidate widths, tried in this order, and outputAvailableWidthIndex advances through them
     * each time encoder configuration fails.
     */
    private var availableOutputWidth = intArrayOf(1080, 720, 560)
    private var outputAvailableWidthIndex = 0

    /*录制总时长,单位:us*/
    private var totalPts = 0L
    /**
     * Timestamp of the last encoded frame on the whole output timeline, which also becomes the
     * starting offset of the next section.
     */
    private var currentPtsOfAll = 0L
    private var mDecodeFrameCount = 0L

    init {
        /*创建一个用于存放导出视频的路径,这里使用当前时间命名*/
        val outputFileDir = FileUtils.getExportTempDirectory(context)
        val outputFileName = "video_mute_" + System.currentTimeMillis() + ".mp4"
        outputPath = outputFileDir + File.separator + outputFileName

        outputWidth = availableOutputWidth[outputAvailableWidthIndex]
        outputHeight = calculateOutputHeight(outputWidth)

        Log.e(
            TAG, "outputPath = $outputPath \n" +
                    " outputWidth = $outputWidth \n" +
                    " outputHeight = $outputHeight"
        )
        // The muxer, and with it the output file, is created here in the constructor, before any
        // encoding starts.
        mediaMuxer = MediaMuxer(
            outputPath,
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
        )
    }

    /**
     * 计算输出视频的高度,保证为偶数
     */
    private fun calculateOutputHeight(outputWidth: Int): Int {
        // Keeps the screen aspect ratio and rounds down to an even value, e.g. width 1080 on a
        // 1080x2341 screen gives 2341, then 2341 / 2 * 2 = 2340.
        return (outputWidth.toFloat() * CommonUtil.getScreenHeight(context)
                / CommonUtil.getScreenWidth(context)).toInt() / 2 * 2
    }

    override fun call(): String {
        // MediaCodec needs configure before createInputSurface, and createInputSurface before
        // start, so these calls must keep this order.
        encodeCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        mediaCodecConfig(MediaFormat.MIMETYPE_VIDEO_AVC)
        val inputSurface = encodeCodec.createInputSurface()
        encodeCodec.start()

        /*初始化当前线程的EGL界面*/
        val eGLSurfaceHolder = EGLSurfaceHolder()
        // The recordable attribute is what lets an EGL surface feed frames to the encoder's input
        // surface.
        eGLSurfaceHolder.init(null, EGLExt.EGL_RECORDABLE_ANDROID)
        eGLSurfaceHolder.createEGLSurface(inputSurface)
        eGLSurfaceHolder.makeCurrent()

        /*设置画布*/
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        /*开启混合,即半透明*/
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source-alpha blending lets the subtitle drawn after each frame show over it with
        // transparency.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        /*编码器的输出流*/
        encodeOutputBuffers = encodeCodec.outputBuffers

        // In All mode, totalPts is the sum of each section's full duration, and each section is
        // drawn over the source window 0 to its duration.
        if (exportMode === ExportMode.All) {
            explainData.mediaSections.forEach {
                totalPts += it.getMediaSectionDurationUs(ExportMode.All)
            }
            Log.e(TAG, "totalPts = $totalPts")

            explainData.mediaSections.forEachIndexed { index, mediaSection ->
                if (!cancel) {
                    val mediaPath = mediaSection.mediaPath
                    val durationPts = mediaSection.getMediaSectionDurationUs(ExportMode.All)
                    writeDrawerData(
                        index, mediaPath, mediaSection.mediaType,
                        eGLSurfaceHolder, durationPts, mediaSection.recordSections,
                        0L, durationPts
                    )
                }
            }
        } else if (exportMode == ExportMode.Part) {
            // In Part mode, each prepared part gets only its own record section, and that
            // section's startPts and endPts become the source window to decode.
            val exportPartSections = preparePartExportSection(explainData)
            totalPts = calculateDurationUs(exportPartSections)
            Log.e(TAG, "totalPts = $totalPts")
            exportPartSections.forEachIndexed { index, exportPartSection ->
                if (!cancel) {
                    val mediaPath = exportPartSection.mediaPath
                    val durationPts = exportPartSection.getDurationPts()
                    writeDrawerData(
                        index, mediaPath, exportPartSection.mediaType,
                        eGLSurfaceHolder, durationPts, mutableListOf(exportPartSection.recordSection),
                        exportPartSection.recordSection.startPts, exportPartSection.recordSection.endPts
                    )
                }
            }
        }

        // After the encoder is told no more input will come, the final drain runs with endOfStream
        // set so it keeps waiting for the last buffers.
        encodeCodec.signalEndOfInputStream()
        encodeSurfaceData(true)

        // A muxer is started only once the encoder reports its format, which a cancel can precede.
        if (videoTrackIndex >= 0) mediaMuxer.stop()
        // Cleanup: muxer first, then encoder and drawers, then the EGL surface and the encoder's
        // input surface.
        mediaMuxer.release()
        release()
        eGLSurfaceHolder.release()
        inputSurface.release()

        return outputPath
    }

    /**
     * 配置媒体编码
     */
    private fun mediaCodecConfig(videoMimeType: String) {
        // Width and height here come from the current step of the width fallback list.
        val format = MediaFormat.createVideoFormat(videoMimeType, outputWidth, outputHeight)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_FRAME_RATE, outputFps)
        // One-second key-frame interval.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        /*这里可以自行定制编码的质量,帧率越高,比特率应该越大*/
        val videoCapabilities = encodeCodec.codecInfo.getCapabilitiesForType(
            videoMimeType
        ).encoderCapabilities
        // Prefers VBR, falls back to CBR, and sets no bitrate mode if the encoder supports
        // neither.
        if (videoCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            format.setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
            )
        } else if (videoCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            format.setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            )
        }
        // Bits per second from pixel count, e.g. 1080x2340: 2,527,200 × 1.5 × 8 × 0.25 =
        // 7,581,600.
        format.setInteger(
            MediaFormat.KEY_BIT_RATE,
            (outputWidth * outputHeight * 1.5 * 8 * 0.25 * 100 / 100f).toInt()
        )
        // If configure throws, the method moves to the next smaller width, recomputes the height
        // and configures again, for example 1080 then 720 then 560. After 560 also fails it
        // throws.
        runCatching {
            encodeCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        }.onFailure {
            /*尝试匹配可用的输出尺寸*/
            outputAvailableWidthIndex++
            if (outputAvailableWidthIndex >= availableOutputWidth.size) {
                throw IllegalStateException("no available output width/height")
            }
            outputWidth = availableOutputWidth[outputAvailableWidthIndex]
            outputHeight = calculateOutputHeight(outputWidth)
            mediaCodecConfig(videoMimeType)
        }
    }

    /**
     * Draws one section onto the shared EGL surface. index is used only for logging.
     * startPtsOfSelf and endPtsOfSelf bound the source time that is decoded or looked up for
     * subtitles.
     */
    private fun writeDrawerData(
        index: Int, mediaPath: String, mediaType: MediaSection.MediaType,
        eGLSurfaceHolder: EGLSurfaceHolder,
        durationUs: Long,
        recordSections: List<RecordSection>,
        startPtsOfSelf: Long = 0L, endPtsOfSelf: Long = Long.MAX_VALUE
    ) {
        when (mediaType) {
            MediaSection.MediaType.Video -> {
                // The video drawer owns a SurfaceTexture on a new texture, and the decoder renders
                // frames into it through a Surface.
                val videoDrawer = VideoDrawer()
                videoDrawer.setWorldSize(outputWidth, outputHeight)

                val videoTexture = OpenGLUtils.createTextureIds(1)[0]
                videoDrawer.setTextureID(videoTexture)

                val videoRotation = ExifInterfaceCompat.getMediaMetadataOrientation(mediaPath)
                videoDrawer.rotation = Rotation.fromInt(videoRotation)

                val mediaWidthHeight =
                    ExifInterfaceCompat.getMediaMetadataWidthHeight(mediaPath)
                videoDrawer.setViewSize(mediaWidthHeight[0], mediaWidthHeight[1])

                /*解码参考的是SurfaceTexture,该纹理主要是用于接受视频帧的数据*/
                videoDecodeInstance = VideoDecode(mediaPath, Surface(videoDrawer.getSurfaceTexture()))
                videoFrameDrawer = videoDrawer

                // Fixes this section's offset on the output timeline before any of its frames
                // advance currentPtsOfAll.
                val videoStartPtsOfAll = currentPtsOfAll
                /*首帧先等待并绘制一次*/
                var waitDrawFirstFrame = true
                var lastVideoPts = 0L
                // The callback receives each source timestamp, with a negative value taken as the
                // end of decoding. It returns true once cancelled and false otherwise.
                videoDecodeInstance?.seekToAndStartDecode(startPtsOfSelf, endPtsOfSelf) {
                    if (cancel) {
                        true
                    }else{
                        Log.e(TAG, "seekToAndStartDecode index = $index" +
                                " ,  startPtsOfSelf = $startPtsOfSelf" +
                                " , endPtsOfSelf = $endPtsOfSelf " +
                                ", videoPts = $it}")
                        // Maps source time to section-relative time, clamped at zero, e.g. start
                        // 2,000,000 and frame 1,980,000 give 0.
                        val videoPts = (it - startPtsOfSelf).coerceAtLeast(0)
                        if (waitDrawFirstFrame) {
                            Thread.sleep(100)
                            videoFrameDrawer?.draw()
                            waitDrawFirstFrame = false
                        }
                        // Subtitles are matched against source time, while the encoded timestamp
                        // is the section offset plus the relative time.
                        if (it >= 0L) {
                            prepareSubtitleDrawer(it, recordSections)
                            drawAndEncode(videoStartPtsOfAll + videoPts, eGLSurfaceHolder)
                            lastVideoPts = it
                        } else {
                            /*解码结束后,用最后一帧补足到endPtsOfSelf*/
                            Log.e(TAG, "补帧 ，mediaExtractor readSampleData ${lastVideoPts} ， but endPtsOfSelf = $endPtsOfSelf ")
                            // Repeats the last frame every 25,000 us while lastVideoPts is at most
                            // endPtsOfSelf. For example, last 9,980,000 with end 10,000,000
                            // encodes one more frame at 9,980,000, then stops at 10,005,000.
                            while (!cancel && lastVideoPts <= endPtsOfSelf) {
                                val videoPts2 = (lastVideoPts - startPtsOfSelf).coerceAtLeast(0)
                                prepareSubtitleDrawer(lastVideoPts, recordSections)
                                drawAndEncode(videoStartPtsOfAll + videoPts2, eGLSurfaceHolder)
                                lastVideoPts+= 25 * 1000
                            }
                        }
                        false
                    }
                }
                // The decoder, its surface and the drawer are released after each video section,
                // before the next section creates its own.
                videoDecodeInstance?.release()
                videoDecodeInstance?.surface?.release()
                videoDrawer.getSurfaceTexture().release()
                videoFrameDrawer?.release()
            }
            MediaSection.MediaType.Image -> {
                // The bitmap is loaded using the rotation-adjusted size and scaled against the
                // output size, while the view size uses the unadjusted image size.
                val imageWidthHeight = getImageWidthHeightAdjustRotation(mediaPath)
                val bitmap = imagePathToBitmap(
                    mediaPath,
                    imageWidthHeight[0], imageWidthHeight[1],
                    outputWidth, outputHeight
                )
                val bitmapDrawer = BitmapDrawer(bitmap)
                val mediaWidthHeight = getImageWidthHeight(mediaPath)
                bitmapDrawer.setViewSize(mediaWidthHeight[0], mediaWidthHeight[1])
                bitmapDrawer.setTextureID(OpenGLUtils.createTextureId())
                bitmapDrawer.setWorldSize(outputWidth, outputHeight)
                val rotation = ExifInterfaceCompat.getExifOrientation(mediaPath)
                bitmapDrawer.rotation = Rotation.fromInt(rotation)

                videoFrameDrawer = bitmapDrawer

                /*需要循环绘制相同的帧*/
                var imageDuration = 0L
                val imageStartPtsOfAll = currentPtsOfAll
                // Encodes the same bitmap every 25,000 us until currentPtsOfAll passes the section
                // end. For a 100,000 us image this gives frames at +25,000 through +125,000, so
                // five frames, the last one past the duration.
                while (!cancel && currentPtsOfAll <= imageStartPtsOfAll + durationUs) {
                    imageDuration += 25 * 1000
                    // Subtitle lookup uses section-local time, offset by startPtsOfSelf, rather
                    // than the output timeline.
                    prepareSubtitleDrawer(startPtsOfSelf + imageDuration, recordSections)
                    drawAndEncode(imageStartPtsOfAll + imageDuration, eGLSurfaceHolder)
                }
            }
            else -> {}
        }
    }

    /**
     * 匹配当前时间正在显示的字幕
     */
    private fun prepareSubtitleDrawer(
        currentPts: Long,
        recordSections: List<RecordSection>
    ) {
        // Does nothing when subtitles are disabled. Otherwise it takes the first record section
        // whose inclusive start-to-end range contains the time.
        if (explainData.editSettings.subtitleSetting.subtitleEnable) {
            val atTimeRecordSection = recordSections.firstOrNull {
                currentPts in it.startPts..it.endPts
            }
            val recordSubtitle = atTimeRecordSection?.findRecordSubtitle(currentPts)
            if (recordSubtitle != null) {
                // A single TextDrawer is reused with new text while subtitles continue. After a
                // gap sets it to null, the next subtitle creates a fresh drawer and texture.
                if (subtitleDrawer == null) {
                    subtitleDrawer = TextDrawer(
                        recordSubtitle.text,
                        explainData.editSettings.subtitleSetting
                    )
                    subtitleDrawer?.setWorldSize(outputWidth, outputHeight)
                    subtitleDrawer?.setTextureID(OpenGLUtils.createTextureId())
                } else {
                    subtitleDrawer?.setNewText(recordSubtitle.text)
                }
            } else {
                /*没有配音区间时,去掉字幕*/
                subtitleDrawer = null
            }
        }
    }

    /**
     * @param ptsOfAll 当前视频总时间,单位:微秒
     */
    private fun drawAndEncode(ptsOfAll: Long, eGLSurfaceHolder:EGLSurfaceHolder) {
        /*清除缓冲*/
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // The frame is drawn before the subtitle so the subtitle blends on top.
        videoFrameDrawer?.draw()
        subtitleDrawer?.draw()
        /*需要显示到编码的Surface上*/
        eGLSurfaceHolder.setTimestamp(ptsOfAll)
        eGLSurfaceHolder.swapBuffers()
        // Drains the encoder after every frame, so output is written while rendering continues.
        encodeSurfaceData()
        // The image loop in writeDrawerData reads this value to decide when to stop.
        currentPtsOfAll = ptsOfAll
        // Percentage of the total duration, capped at 100, e.g. 7,500,000 of 10,000,000 gives 75.
        val progress = minOf((100L * ptsOfAll / totalPts), 100L).toInt()
        if (!cancel) progressListener?.onProgress(progress)
        Log.e(TAG, "drawAndEncode , progress = $progress% , pts = $ptsOfAll  ")
    }

    /**
     * 编码数据流
     */
    private fun encodeSurfaceData(endOfStream : Boolean = false) {
        // Timeout for each dequeueOutputBuffer call, in microseconds.
        val timeout = 1000L
        var stopWaitCount = 0;
        // Cancellation ends the drain at any point.
        LOOP@ while (!cancel) {
            val encodeOutputIndex = encodeCodec.dequeueOutputBuffer(bufferInfo, timeout)
            when (encodeOutputIndex) {
                // During normal frames, an empty dequeue ends the drain at once. At end of stream
                // it retries up to 100 more times before giving up.
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (endOfStream) {
                        if (stopWaitCount == 100){
                            break@LOOP
                        }else{
                            stopWaitCount++;
                            continue@LOOP
                        }
                    } else {
                        /*等待数据装载,超时停止*/
                        break@LOOP
                    }
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    /*只设置一次,防止重复设置*/
                    if (videoTrackIndex < 0) {
                        val mediaFormat = encodeCodec.outputFormat
                        videoTrackIndex = mediaMuxer.addTrack(mediaFormat)
                        mediaMuxer.start()
                    }
                }
                MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    encodeOutputBuffers = encodeCodec.outputBuffers
                }
                else -> {
                    // Any other negative status is skipped and the loop dequeues again.
                    if (encodeOutputIndex < 0) {
                        continue
                    }
                    // Only flags equal to exactly END_OF_STREAM end the loop here, and that buffer
                    // is not written or released.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        break@LOOP
                    }
                    // Codec-config buffers are not written as samples, because the track format
                    // taken from outputFormat carries that data.
                    if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        val size = bufferInfo.size
                        val byteBuffer = encodeOutputBuffers[encodeOutputIndex]
                        byteBuffer.position(bufferInfo.offset)
                        byteBuffer.limit(bufferInfo.offset + size)
                        mediaMuxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo)
                    }
                    // Returns the buffer to the encoder without rendering, since output goes to
                    // the muxer and not to a surface.
                    encodeCodec.releaseOutputBuffer(encodeOutputIndex, false)
                }
            }
        }
    }

    /**
     * Everything runs inside one runCatching, so a failure in an earlier release skips the later
     * ones.
     */
    private fun release() {
        runCatching {
            encodeCodec.stop()
            encodeCodec.release()

            videoDecodeInstance?.release()
            videoFrameDrawer?.release()
            subtitleDrawer?.release()
        }
    }
}
