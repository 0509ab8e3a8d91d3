/*
 * Records camera frames to an MP4 through a MediaCodec H.264 encoder and a MediaMuxer.
 * Construction picks a color format, configures and starts the encoder, and sets the rotation
 * hint. encodeFrame queues one frame per call and drains whatever output is ready. stopRecord
 * sends end of stream, drains to completion, releases both objects, caches the frame timestamps
 * and notifies the listener. The muxer starts only when the encoder reports its output format.
 * Both public methods synchronize on the recorder, and after the first stop every call returns at
 * once.
 */
package com.cytelix.core.camera.recorder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.cytelix.core.extractor.ExtractorUtil
import com.cytelix.core.mediacodec.FrameSnapshot
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.Rotation
import java.io.File

/**
 * 相机录制: 每帧未旋转的 width×height I420 编码成 H.264, 时间戳为 帧序号 × frameDeltaTimeUs, 写入 outputPath 的 mp4
 * (旋转写在 mp4 的 orientation 里)。停止时把各帧时间作为该视频的帧快照缓存 (ExtractorUtil), 供回放使用。
 */
class CameraVideoRecorder(
    context: Context,
    private val fps: Int,
    private val frameDeltaTimeUs: Double,
    private val width: Int,
    private val height: Int,
    rotation: Rotation,
    private val outputPath: String
) {
    companion object {
        private const val TAG = "CameraVideoRecorder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC

        /**
         * Files go in the camera cache directory, named with System.nanoTime so names differ
         * between calls.
         */
        fun createFile(context: Context, extension: String): File {
            return File(FileUtils.getDirectoryAppCache(context, "camera"), "camera_${System.nanoTime()}.$extension")
        }
    }

    interface CameraVideoRecorderListener {
        fun onCameraVideoRecorderComplete(captureVideoPath: String)
    }

    /**
     * createEncoderByType throws if the device has no AVC encoder, so construction fails before
     * any configuration.
     */
    private val encoder: MediaCodec = MediaCodec.createEncoderByType(MIME)
    private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    /**
     * Property initialisers run in declaration order before init, so the color format is known
     * when the format is built.
     */
    private val colorFormat = chooseColorFormat()
    private val bufferInfo = MediaCodec.BufferInfo()
    private val frameSnapshots = mutableListOf<FrameSnapshot>()
    /**
     * Stays -1 until the encoder reports its output format. It also tells stopRecord whether the
     * muxer was ever started.
     */
    private var trackIndex = -1
    private var frameIndex = 0
    private var stopped = false

    init {
        val format = MediaFormat.createVideoFormat(MIME, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
            // The bit rate depends only on frame size. For example, 1280×720 gives 3,686,400 bits
            // per second whatever the fps.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            // The interval is in seconds, so a key frame is requested every second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        // setOrientationHint accepts only 0, 90, 180 or 270 and must come before the muxer starts.
        // Here the muxer starts later, in drain.
        muxer.setOrientationHint(rotation.asInt())
    }

    fun getOutputFile(): File = File(outputPath)

    @Synchronized
    fun encodeFrame(i420: ByteArray) {
        if (stopped) return
        // The timestamp comes from the frame count, not wall time. At 33333.3 µs per frame, frame
        // 3 gets 99999.
        val ptsUs = (frameIndex * frameDeltaTimeUs).toLong()
        // Waits up to 10 ms for a free input buffer.
        val inputIndex = encoder.dequeueInputBuffer(10_000)
        if (inputIndex >= 0) {
            val input = encoder.getInputBuffer(inputIndex)!!
            input.clear()
            // When the encoder was set up for semi-planar input, the planar I420 frame is repacked
            // to NV12 first.
            val frame = if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) toNV12(i420) else i420
            // Copies at most one frame's worth and no more than the buffer holds. A shorter array
            // is queued at its own size.
            val size = minOf(frame.size, width * height * 3 / 2, input.capacity())
            input.put(frame, 0, size)
            encoder.queueInputBuffer(inputIndex, 0, size, ptsUs, 0)
            // Only queued frames get a snapshot, so the cached list matches the frames handed to
            // the encoder.
            frameSnapshots.add(FrameSnapshot(ptsUs, ptsUs, videoPath = outputPath))
            // Advanced only on success, so a dropped frame leaves no gap in the timestamps.
            frameIndex++
        } else {
            Log.e(TAG, "encodeFrame: no input buffer, frame dropped")
        }
        // Without end of stream, drain returns at the first 10 ms timeout, so this call does not
        // block long.
        drain(false)
    }

    /** 结束编码, 写完 mp4 后回调 listener */
    @Synchronized
    fun stopRecord(listener: CameraVideoRecorderListener) {
        if (stopped) return
        // Set first, so encodeFrame and any later stopRecord return immediately from now on.
        stopped = true
        runCatching {
            // End of stream and the final drain happen only if an input buffer frees up within 10
            // ms.
            val inputIndex = encoder.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                // The end-of-stream buffer carries no data and uses the next timestamp in the
                // sequence.
                encoder.queueInputBuffer(inputIndex, 0, 0, (frameIndex * frameDeltaTimeUs).toLong(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(true)
            }
        }.onFailure { Log.e(TAG, "stopRecord", it) }
        // stop failures are ignored so that release and the muxer shutdown still run.
        runCatching { encoder.stop() }
        encoder.release()
        // MediaMuxer.stop throws if the muxer never started. trackIndex >= 0 only after addTrack
        // and start, so stop is called only then.
        if (trackIndex >= 0) runCatching { muxer.stop() }.onFailure { Log.e(TAG, "muxer stop", it) }
        muxer.release()
        // Snapshots are cached under the output path even if stopping the encoder or muxer failed.
        ExtractorUtil.cacheFrameSnapshots(outputPath, frameSnapshots)
        // Called on the thread that called stopRecord, while the recorder's lock is still held.
        listener.onCameraVideoRecorderComplete(outputPath)
    }

    /**
     * Moves encoded output into the muxer. Without endOfStream it returns at the first timeout.
     * With it, it keeps polling until the end-of-stream buffer comes out or more than 100 timeouts
     * of 10 ms pass, about one second.
     */
    private fun drain(endOfStream: Boolean) {
        var tries = 0
        while (true) {
            val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000)
            // Status codes without a branch here fall through, and the loop polls again.
            when {
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // This arrives before the first data buffer. The track is added and the muxer
                    // started here because MediaMuxer needs its tracks before start.
                    trackIndex = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                }
                outputIndex >= 0 -> {
                    val output = encoder.getOutputBuffer(outputIndex)!!
                    // Codec config data is already in the output format passed to addTrack, so it
                    // is not written as a sample.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) bufferInfo.size = 0
                    // Output that comes before the muxer has a track is released without being
                    // written.
                    if (bufferInfo.size > 0 && trackIndex >= 0) {
                        output.position(bufferInfo.offset)
                        output.limit(bufferInfo.offset + bufferInfo.size)
                        muxer.writeSampleData(trackIndex, output, bufferInfo)
                    }
                    // Every dequeued buffer goes back to the codec, written or not.
                    encoder.releaseOutputBuffer(outputIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream || ++tries > 100) return
            }
        }
    }

    /**
     * Keeps the Y plane and interleaves U then V, the reverse of NV21's order. For 4×4: source
     * bytes 16..19 are U and 20..23 are V; output bytes 16, 18, 20, 22 take U and 17, 19, 21, 23
     * take V.
     */
    private fun toNV12(i420: ByteArray): ByteArray {
        val ySize = width * height
        val chromaSize = ySize / 4
        val nv12 = i420.copyOf(ySize * 3 / 2)
        for (i in 0 until chromaSize) {
            nv12[ySize + 2 * i] = i420[ySize + i]
            nv12[ySize + 2 * i + 1] = i420[ySize + chromaSize + i]
        }
        return nv12
    }

    /** 编码器支持 I420 (YUV420Planar) 时用它, 否则用 NV12 (YUV420SemiPlanar) */
    private fun chooseColorFormat(): Int {
        // Pools the color formats of all AVC encoders in the regular codec list. Planar is used if
        // any encoder lists it, or if none report any formats.
        val formats = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder && it.supportedTypes.any { type -> type.equals(MIME, true) } }
            .flatMap { it.getCapabilitiesForType(MIME).colorFormats.toList() }
        return if (formats.isEmpty() || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar in formats)
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    }
}
