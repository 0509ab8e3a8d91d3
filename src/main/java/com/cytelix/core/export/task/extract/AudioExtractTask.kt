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

import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.mediacodec.MediaCodecSupport
import com.cytelix.core.util.FileUtils
import com.cytelix.core.util.VideoUitls

import java.io.File
import java.util.concurrent.Callable

/**
 * 提取音频任务
 */
class AudioExtractTask(
    context: Context,
    private val videoPath: String,
    private val volumeSetting: VolumeSetting,
    private val startPts: Long = 0L,
    private val endPts: Long = Long.MAX_VALUE,
    private val volumeProviderListener: VolumeProviderListener? = null
) : Callable<String> {

    private val TAG = javaClass.simpleName

    private var debug = false
    /**
     * The path is unique per call through nanoTime. The muxer writes MPEG-4 data here whatever the
     * extension.
     */
    private val outputPath = FileUtils.getExportTempDirectory(context) + File.separator + "video-audio_" + System.nanoTime() + ".mp3"
    private var audioTrackIndex = -1

    //封装音频
    private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    //解码器
    private lateinit var mDecodeCodec: MediaCodec
    //重编码编码器
    private lateinit var mEncodeCodec: MediaCodec

    override fun call(): String {
        val extractor = MediaExtractor()
        extractor.setDataSource(videoPath)
        val trackCount = extractor.trackCount
        var audioFormat: MediaFormat? = null
        if (trackCount > 0) {
            for (i in 0 until trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                // Only the first audio track is selected, so the decoder gets the samples of the
                // track it is configured for.
                if (mime!!.startsWith("audio") && audioFormat == null) {
                    extractor.selectTrack(i)
                    audioFormat = format
                }
            }
        }
        // An empty string is the failure result, as for every early return.
        if (audioFormat == null) {
            extractor.release()
            muxer.release()
            return ""
        }
        val mime = audioFormat.getString(MediaFormat.KEY_MIME)
        val sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // When the track has no bit rate, 65536 bps is used for the encoder.
        val bitrate = try {
            audioFormat.getInteger(MediaFormat.KEY_BIT_RATE)
        } catch (e: Throwable) {
            65536
        }
        val channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        //构造解码器
        mDecodeCodec = MediaCodec.createDecoderByType(mime!!)
        mDecodeCodec.configure(audioFormat, null, null, 0)
        mDecodeCodec.start()
        //重编码器
        var inputBufIndexInvalidCount = 0
        // Only used to size the encoder input: KEY_MAX_INPUT_SIZE is five times this.
        val minBufferSize =
            AudioRecord.getMinBufferSize(sampleRate, channelCount, AudioFormat.ENCODING_PCM_16BIT)
        if (MediaCodecSupport.isSupport(MediaCodecSupport.AAC_MIME) == null) {
            extractor.release()
            muxer.release()
            mDecodeCodec.release()
            return ""
        }
        // createEncoderByType can throw; failure ends the task with an empty result.
        val isSuccess = kotlin.runCatching {
            mEncodeCodec = MediaCodec.createEncoderByType(MediaCodecSupport.AAC_MIME)
        }.isSuccess
        if (!isSuccess) {
            extractor.release()
            muxer.release()
            mDecodeCodec.release()
            return ""
        }
        val mediaFormat =
            MediaFormat.createAudioFormat(MediaCodecSupport.AAC_MIME, sampleRate, channelCount)
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 5 * minBufferSize)
        mEncodeCodec.configure(
            mediaFormat,
            null,
            null,
            MediaCodec.CONFIGURE_FLAG_ENCODE
        )
        mEncodeCodec.start()
        //开始转换音频
        extractor.seekTo(startPts, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var inputEnd = false
        while (true) {
            val inputBufIndex = if (inputEnd) -1 else mDecodeCodec.dequeueInputBuffer(1000L)
            if (debug) {
                Log.e(TAG, "开始压入数据解码 , inputBufIndex = $inputBufIndex")
            }
            if (inputBufIndex >= 0) {
                inputBufIndexInvalidCount = 0
                val inputBuffer = mDecodeCodec.getInputBuffer(inputBufIndex)
                val pts = extractor.sampleTime
                val size = extractor.readSampleData(inputBuffer!!, 0)
                if (debug) {
                    Log.e(TAG, "获取待解码数据大小 size = $size , pts = $pts")
                }
                // readSampleData returns a non-positive size at end of stream, which is queued as
                // the decoder's end of stream so that it hands out what it still holds.
                if (size > 0) {
                    extractor.advance()
                    mDecodeCodec.queueInputBuffer(inputBufIndex, 0, size, pts, 0)
                } else {
                    mDecodeCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEnd = true
                }
            } else if (!inputEnd) {
                inputBufIndexInvalidCount++
                if (isInputBufIndexError(inputBufIndexInvalidCount)) {
                    break
                }
            }
            val bufferInfo = MediaCodec.BufferInfo()
            // One output buffer is polled per pass, whether or not an input was queued, until the
            // decoder's end of stream.
            val outputIndex = mDecodeCodec.dequeueOutputBuffer(bufferInfo, 1000L)
            val pts = bufferInfo.presentationTimeUs
            if (debug) {
                Log.e(TAG, "获取解码后的数据 outputIndex = $outputIndex , pts = $pts")
            }
            if (outputIndex < 0) {
                continue
            }
            // Range check uses the decoded buffer's own time and includes both ends. Output time
            // is rebased so startPts becomes 0, e.g. startPts 2,000,000 and pts 2,500,000 give
            // 500,000.
            if (pts <= endPts && startPts <= pts) {
                //在裁切范围内
                val outputBuffer = mDecodeCodec.getOutputBuffer(outputIndex)
                val temp = ByteArray(bufferInfo.size)
                outputBuffer?.position(bufferInfo.offset)
                outputBuffer?.limit(bufferInfo.offset + bufferInfo.size)
                outputBuffer?.get(temp)
                encodeAudio(temp, pts - startPts)
                mDecodeCodec.releaseOutputBuffer(outputIndex, false)
            } else if (pts < startPts) {
                mDecodeCodec.releaseOutputBuffer(outputIndex, false)
            } else if (pts > endPts) {
                break
            }
            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                break
            }
        }
        // The encoder's end of stream makes it hand out the frames it still holds.
        if (audioTrackIndex >= 0) {
            encodeAudio(ByteArray(0), 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        extractor.release()
        muxer.release()
        releaseMediaCodec()
        // Exceeding the timeout limit returns an empty result and deletes the muxer's file.
        return if (isInputBufIndexError(inputBufIndexInvalidCount)) {
            File(outputPath).delete()
            ""
        } else {
            outputPath
        }
    }

    /**
     * Volume is chosen per chunk as the setting percent / 100, e.g. 80 -> 0.8. The with-record
     * value applies when the listener reports a recording at this rebased time. Otherwise,
     * including when there is no listener, the without-record value applies. flags goes with the
     * chunk; with the end of stream (an empty chunk), the encoder is drained to its last output.
     */
    private tailrec fun encodeAudio(temp: ByteArray, presentationTimeUs: Long, flags: Int = 0) {
        //裁切好的，需要对数据进行音量处理
        val volumeProgress = if (volumeProviderListener?.hasRecordInPts(presentationTimeUs) == true) {
            //该时间点有录音
            volumeSetting.getVideoVolumeWithRecord().toFloat()
        } else {
            //该时间点无录音
            volumeSetting.videoVolumeWithoutRecord.toFloat()
        } / 100
        // An empty result skips encoding this chunk, unless it carries the end of stream.
        val audioRawData = VideoUitls.adjustmentVolume(temp, temp.size, volumeProgress)
        if (audioRawData.isNotEmpty() || flags != 0) {
            val inputBufferIndex = mEncodeCodec.dequeueInputBuffer(1000L)
            if (debug) {
                Log.e(TAG, "把处理完音量的PCM压入编码器 ， inputBufferIndex = $inputBufferIndex , pts= $presentationTimeUs")
            }
            // If no encoder input frees up within 1000 µs, pending output is drained and the chunk
            // is offered again.
            if (inputBufferIndex >= 0) {
                val inputBuffer = mEncodeCodec.getInputBuffer(inputBufferIndex)
                inputBuffer?.clear()
                inputBuffer?.put(audioRawData)
                mEncodeCodec.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    audioRawData.size,
                    presentationTimeUs,
                    flags
                )
            }
            val queued = inputBufferIndex >= 0
            val info = MediaCodec.BufferInfo()
            while (true) {
                // Timeout 0 drains only what is ready and returns on INFO_TRY_AGAIN_LATER. Once the
                // end of stream is queued, it waits in 1000 µs steps for the encoder's last output.
                val outputBufferIndex = mEncodeCodec.dequeueOutputBuffer(info, if (queued && flags != 0) 1000L else 0)
                if (debug) {
                    Log.e(TAG, "PCM编码完成，获取编码后的数据写入文件 , outputBufferIndex = $outputBufferIndex , pts = $presentationTimeUs")
                }
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !(queued && flags != 0)) {
                    break
                }
                // The muxer can only start once the encoder reports its output format. The track
                // is added and the muxer started only the first time.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (audioTrackIndex >= 0) {
                        //证明已经添加了音轨，已经正式开始写入数据
                    } else {
                        audioTrackIndex = muxer.addTrack(mEncodeCodec.outputFormat)
                        muxer.start()
                    }
                    continue
                }
                if (outputBufferIndex >= 0) {
                    val outSize = info.size
                    val outputBuffer = mEncodeCodec.getOutputBuffer(outputBufferIndex)
                    outputBuffer?.position(info.offset)
                    outputBuffer?.limit(info.offset + outSize)
                    muxer.writeSampleData(audioTrackIndex, outputBuffer, info)
                    mEncodeCodec.releaseOutputBuffer(outputBufferIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                }
            }
            if (!queued) {
                encodeAudio(temp, presentationTimeUs, flags)
            }
        }
    }

    private fun releaseMediaCodec() {
        // A throw from stop or release is swallowed so call() still returns, but the remaining
        // steps in this block are skipped.
        kotlin.runCatching {
            mEncodeCodec.stop()
            mEncodeCodec.release()
            mDecodeCodec.stop()
            mDecodeCodec.release()
        }
    }

    /**
     * Counts all input-buffer timeouts over the whole run, not consecutive ones. More than 100
     * means failure.
     */
    private fun isInputBufIndexError(inputBufIndexInvalidCount: Int): Boolean {
        return inputBufIndexInvalidCount > 100
    }
}
