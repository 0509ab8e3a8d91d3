/*
 * Decodes the music track from clipStartTimeUs, scales each PCM chunk's volume and re-encodes it
 * as AAC into an MPEG-4 muxer until the result covers totalDurationUs. call() drives the decoder.
 * Whenever the decoder reaches end of stream before the target length, call() tears it down, seeks
 * back to clipStartTimeUs and runs another pass. Each pass's timestamps are shifted by
 * lastPlayPtsOffset, so the passes follow each other on one output timeline. encodeAudio() pushes
 * each chunk into the encoder and drains the encoder into the muxer, adding the muxer track on the
 * first output format change. The extractor and muxer are opened at construction, and the muxer is
 * released at the end of call().
 */
package com.cytelix.core.export.task.extract

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.cytelix.core.extractor.AudioExtractor
import com.cytelix.core.extractor.IExtractor
import com.cytelix.core.mediacodec.MediaCodecSupport
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Callable

/**
 * 把背景音乐道处理成完整的目标长度（视长度进行裁减或者循环播放）
 * 根据传入的背景音乐路径和当前的视频段列表时长，生成目标时长的音乐
 * clipStartTimeUs 对应于音乐片段的开始位置
 */
class BackgroundMusicExtractTask(
    private val context: Context,
    private val musicPath: String,
    private val totalDurationUs: Long,
    private val volumeProgress: Int,
    private val clipStartTimeUs: Long,
) : Callable<String> {

    private val TAG: String = javaClass.simpleName

    /**
     * The name is made unique per run by System.nanoTime. The muxer built at construction creates
     * its output at this path.
     */
    private var outputPath: String = "${FileUtils.getExportTempDirectory(context)}${File.separator}complete_music_${System.nanoTime()}.mp3"

    /**
     * Timeline pts of the last chunk handed to the encoder. It becomes the offset of the next pass
     * and the pts of the final end-of-stream input.
     */
    private var lastEncodePts: Long = 0L

    companion object {
        /**
         * 65,536 bit/s, used when the source format carries no bit rate.
         */
        private const val DEFAULT_BIT_RATE = 1024 * 64
    }

    /**
     * Opened on musicPath at construction. Every decoder pass reads from it and seeks it back to
     * clipStartTimeUs.
     */
    private val extractor: IExtractor = AudioExtractor().apply { setDataSource(musicPath) }

    private val debug: Boolean = true

    /**
     * Created with the object, so the output file exists before call() runs. It is started only
     * once the encoder reports its output format.
     */
    private var muxer: MediaMuxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    /**
     * Stays -1 until the encoder's first output format change adds the track. A value of -1 at the
     * end of call() means nothing was encoded.
     */
    private var audioTrackIndex = -1

    /**
     * Set when a decoder pass ends short of totalDurationUs. The next loop turn then rebuilds the
     * decoder.
     */
    private var isReplay: Boolean = false

    /**
     * Replaced by a new decoder on every pass.
     */
    private lateinit var mDecodeCodec: MediaCodec

    private lateinit var mEncodeCodec: MediaCodec

    override fun call(): String {
        // With no audio format there is nothing to decode, and the caller gets an empty path.
        val trackFormat: MediaFormat? = extractor.getFormat()
        if (trackFormat == null) {
            return ""
        }

        val mime = trackFormat.getString(MediaFormat.KEY_MIME)
        val sampleRate: Int = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // getInteger throws when the key is absent, so runCatching falls back to DEFAULT_BIT_RATE.
        val bitrate: Int = kotlin.runCatching {
            trackFormat.getInteger(MediaFormat.KEY_BIT_RATE)
        }.getOrDefault(DEFAULT_BIT_RATE)
        val channelCount: Int = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        mDecodeCodec = MediaCodec.createDecoderByType(mime).apply {
            configure(trackFormat, null,
                null, 0)
            start()
            // Seeking to the previous sync sample can land before clipStartTimeUs. Output decoded
            // from before that point is dropped further down.
            val seekResult: Long = extractor.seekTo(clipStartTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            Log.e(TAG, "seekResult = $seekResult , clipStartTimeUs = $clipStartTimeUs")
        }
        val audioInputBufferSize: Int =
            AudioRecord.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT)

        //以下是编码相关的操作
        MediaCodecSupport.isSupport(MediaCodecSupport.AAC_MIME) ?: return ""

        kotlin.runCatching {
            // If no AAC encoder can be created, the run ends with an empty path.
            mEncodeCodec = MediaCodec.createEncoderByType(
                MediaCodecSupport.AAC_MIME
            )
        }.getOrElse {
            return ""
        }

        val audioOutputFormat: MediaFormat =
            MediaFormat.createAudioFormat(MediaCodecSupport.AAC_MIME, sampleRate, channelCount)
                .apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    // Five times the minimum buffer size that AudioRecord reports for these
                    // arguments.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioInputBufferSize * 5)
                }

        //音乐总和长度
        val musicDurationUs = VideoUitls.getDuration(musicPath)
        //去掉不可用音乐的时间后，一个循环周期的播放时长。
        val durationOfPerLoop: Long = musicDurationUs - clipStartTimeUs

        // Counts consecutive decoder input dequeues that found no free buffer.
        var inputInvalidCount = 0

        var isEnd = false
        // Timeline pts at which the current pass starts; it is 0 on the first pass.
        var lastPlayPtsOffset: Long = 0

        mEncodeCodec.configure(audioOutputFormat, null,
            null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mEncodeCodec.start()

        // Each turn feeds at most one input sample and takes at most one decoded output buffer.
        loop@while (true) {
            if (isReplay) {
                isReplay = false
                // The old decoder has already seen end of stream, so a new one is configured from
                // trackFormat, and the extractor goes back to the clip start.
                runCatching {
                    mDecodeCodec.stop()
                }.onFailure { it.printStackTrace() }
                runCatching {
                    mDecodeCodec.release()
                }.onFailure { it.printStackTrace() }
                mDecodeCodec = MediaCodec.createDecoderByType(mime).apply {
                    configure(trackFormat, null,
                        null, 0)
                    start()
                }
                val seekResult: Long = extractor.seekTo(clipStartTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                Log.e(TAG, "seekResult = $seekResult , clipStartTimeUs = $clipStartTimeUs")
                // Example: if the last pass encoded up to 8,000,000 us, the next pass's timestamps
                // continue from 8,000,000.
                lastPlayPtsOffset = lastEncodePts
                isEnd = false
                Log.e(
                    TAG,
                    "loop replay ==================== , videoDuration =$totalDurationUs , lastPlayPtsOffset =$lastPlayPtsOffset "
                )
                Log.e(TAG, "presentationTimeUs , replay seek")
            }

            // After end of stream is queued, no more input is fed, and the loop only drains output
            // until the decoder's end-of-stream buffer arrives.
            if (!isEnd) {
                val inIndex: Int = mDecodeCodec.dequeueInputBuffer(1000)
                if (inIndex >= 0) {
                    inputInvalidCount = 0
                    val buffer: ByteBuffer? = mDecodeCodec.getInputBuffer(inIndex)
                    val sampleSize: Int = extractor.readBuffer(buffer!!)

                    // A negative size from readBuffer means the extractor has no more samples, so
                    // an empty end-of-stream input is queued.
                    if (sampleSize < 0) {
                        mDecodeCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        isEnd = true
                    } else {
                        // This pts is in the music's own time; it is moved onto the output
                        // timeline only when the buffer leaves the decoder.
                        val presentationTimeUs: Long = extractor.getCurrentTimestamp()
                        mDecodeCodec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0)
                    }
                } else {
                    // The miss count is reset by each input taken, so more than 100 failed input
                    // dequeues in a row abort the run.
                    inputInvalidCount++
                }
                if (isInputBufIndexError(inputInvalidCount)) {
                    Log.e(TAG, "InputBufIndexError , retry count = $inputInvalidCount")
                    break@loop
                }
            }

            val outInfo = MediaCodec.BufferInfo()
            // An exception from dequeueOutputBuffer counts as no output (-1).
            val outIndex: Int = kotlin.runCatching {
                mDecodeCodec.dequeueOutputBuffer(outInfo, 1000)
            }.getOrDefault(-1)
            if (outIndex >= 0) {
                // Only a buffer whose flags equal exactly END_OF_STREAM ends a pass; a shorter
                // encoded result than totalDurationUs starts another pass from clipStartTimeUs,
                // unless this pass encoded nothing past its start (a clip start at the music's end).
                if (outInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    if (lastEncodePts < totalDurationUs && lastEncodePts > lastPlayPtsOffset) {
                        isReplay = true
                        continue@loop
                    } else {
                        break@loop
                    }
                }
                // Buffers whose flags are exactly CODEC_CONFIG carry no samples and are not
                // encoded.
                if (outInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {

                    val presentationTimeUs: Long = outInfo.presentationTimeUs
                    val ptsDelta: Long = presentationTimeUs - clipStartTimeUs
                    // Example: with clipStartTimeUs 2,000,000, lastPlayPtsOffset 8,000,000 and a
                    // decoded pts of 2,500,000, ptsDelta is 500,000 and the timeline pts is
                    // 8,500,000.
                    val realPresentationTimeUs: Long = (lastPlayPtsOffset + ptsDelta)

                    // Output from before clipStartTimeUs comes from the seek to the previous sync
                    // sample. It is skipped, but its buffer is still released.
                    if (presentationTimeUs >= clipStartTimeUs) {
                        Log.e(
                            TAG,
                            "realPresentationTimeUs = $realPresentationTimeUs , presentationTimeUs = $presentationTimeUs , ptsDelta = $ptsDelta , clipStartTimeUs = $clipStartTimeUs , lastPlayPtsOffset = $lastPlayPtsOffset , durationOfPerLoop = $durationOfPerLoop , musicDurationUs = $musicDurationUs"
                        )

                        //超出视频总时长时结束
                        if (realPresentationTimeUs > totalDurationUs) {
                            break@loop
                        }

                        // Only the valid range, offset to offset + size, is copied out, because
                        // the codec buffer is released right after.
                        val outputDecodeBuffer = mDecodeCodec.getOutputBuffer(outIndex)
                        val temp = ByteArray(outInfo.size)

                        outputDecodeBuffer?.position(outInfo.offset)
                        outputDecodeBuffer?.limit(outInfo.offset + outInfo.size)
                        outputDecodeBuffer?.get(temp)

                        lastEncodePts = realPresentationTimeUs

                        encodeAudio(temp, realPresentationTimeUs)

                    }
                    mDecodeCodec.releaseOutputBuffer(outIndex, false)
                }
            }
        }

        // The encoder's end of stream makes it hand out the frames it still holds.
        if (audioTrackIndex >= 0) {
            // Runs only once the muxer track exists. The empty chunk carries the end-of-stream
            // flag, so encodeAudio waits for the encoder's final output and writes it.
            encodeAudio(ByteArray(0), lastEncodePts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }

        muxer.release()

        releaseMediaCodec()

        // After that abort, the muxer and codecs are still released but the caller gets an empty
        // path, as when no music was encoded.
        if (isInputBufIndexError(inputInvalidCount) || audioTrackIndex < 0) {
            return ""
        }

        return outputPath
    }

    /**
     * 对音频片段进行加工处理
     * flags goes with the chunk; with the end of stream (an empty chunk), the encoder is drained
     * to its last output.
     */
    private tailrec fun encodeAudio(temp: ByteArray, presentationTimeUs: Long, flags: Int = 0) {
        // Example: a volumeProgress of 80 gives a factor of 0.8, which is passed to
        // adjustmentVolume with the chunk.
        val volume: Float = volumeProgress / 100f

        val processedBuffer: ByteArray = VideoUitls.adjustmentVolume(
            temp,
            temp.size,
            volume
        )

        // An empty result with no flags has nothing to queue. An empty end-of-stream chunk still
        // goes on, so that the flag reaches the encoder.
        if (processedBuffer.isEmpty() && flags == 0) {
            return
        }

        // With a 1 ms timeout, if no encoder input is free, pending output is drained and the
        // chunk is offered again.
        val audioInputIndex: Int = mEncodeCodec.dequeueInputBuffer(1000)

        if (debug) {
            Log.e(
                TAG,
                "把处理完音量的PCM压入编码器 ， inputBufferIndex = $audioInputIndex , pts= ${presentationTimeUs / 1000} ms"
            )
        }

        if (audioInputIndex >= 0) {
            val inputBuffer: ByteBuffer? = mEncodeCodec.getInputBuffer(audioInputIndex)
            inputBuffer?.clear()
            inputBuffer?.put(processedBuffer)
            mEncodeCodec.queueInputBuffer(audioInputIndex, 0, processedBuffer.size, presentationTimeUs, flags)
        }
        // Records whether this chunk reached the encoder; if it did not, the tail call at the end
        // offers it again.
        val queued = audioInputIndex >= 0

        val encodeInfo = MediaCodec.BufferInfo()

        // Drains with no wait until the encoder reports no output available (-1). Once the end of
        // stream is queued, it waits in 1 ms steps for the encoder's last output.
        while (true) {
            //编码后音频数据
            val outputBufferIndex: Int = mEncodeCodec.dequeueOutputBuffer(encodeInfo, if (queued && flags != 0) 1000L else 0)

            if (debug) {
                Log.e(
                    TAG,
                    "PCM编码完成，获取编码后的数据写入文件 , outputBufferIndex = $outputBufferIndex , pts = $presentationTimeUs"
                )
            }

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !(queued && flags != 0)) {
                break
            }

            // The muxer can be started only once, with the encoder's actual output format, so the
            // track is added on the first format change only.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (audioTrackIndex < 0) {
                    val outputFormat = mEncodeCodec.outputFormat
                    audioTrackIndex = muxer.addTrack(outputFormat)
                    muxer.start()
                }
            } else if (outputBufferIndex >= 0) {
                val size = encodeInfo.size
                val byteBuffer: ByteBuffer? = mEncodeCodec.getOutputBuffer(outputBufferIndex)
                byteBuffer?.position(encodeInfo.offset)
                byteBuffer?.limit(encodeInfo.offset + size)
                // Writes the encoder's output range with the pts and flags taken from encodeInfo.
                muxer.writeSampleData(audioTrackIndex, byteBuffer!!, encodeInfo)
                mEncodeCodec.releaseOutputBuffer(outputBufferIndex, false)
                // The encoder's end-of-stream output is its last, so the final drain stops here.
                if (encodeInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    break
                }
            }
        }
        if (!queued) {
            // Because of tailrec this retry compiles to a loop, so repeated busy inputs do not
            // grow the stack. The volume is recomputed from temp on each try.
            encodeAudio(temp, presentationTimeUs, flags)
        }

    }

    private fun releaseMediaCodec() {
        // All four calls share one runCatching, so a failure skips the calls after it, and nothing
        // is thrown to call().
        kotlin.runCatching {
            mEncodeCodec.stop()
            mEncodeCodec.release()
            mDecodeCodec.stop()
            mDecodeCodec.release()
        }
    }

    private fun isInputBufIndexError(inputBufIndexInvalidCount: Int): Boolean {
        // True from 101 misses on.
        return inputBufIndexInvalidCount > 100
    }

}
