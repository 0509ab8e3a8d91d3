/*
 * Builds one mixed audio track for an export by collecting timed audio pieces and mixing them with
 * FFmpeg. In All mode, call() walks whole media sections; in Part mode, it walks only the recorded
 * ranges, laid end to end. In both modes it extracts volume-adjusted original audio from videos,
 * places recordings or TTS clips at their offsets on one running timeline, and sums the total
 * duration. Background music fitted to that duration joins the mix at offset zero. A silent
 * placeholder of the total length becomes input 0, every piece is delayed and mixed, and call()
 * blocks until FFmpeg finishes, then returns the output path, throws, or returns an empty string
 * when cancelled.
 */
package com.cytelix.core.export.task

import android.content.Context
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.cytelix.core.bean.ExplainData
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.download.MediaMaterialDownloader
import com.cytelix.core.export.ExportMode
import com.cytelix.core.export.ExportPartSection
import com.cytelix.core.export.calculateDurationUs
import com.cytelix.core.export.preparePartExportSection
import com.cytelix.core.export.task.base.BaseExportTask
import com.cytelix.core.export.task.extract.AudioExtractTask
import com.cytelix.core.export.task.extract.BackgroundMusicExtractTask
import com.cytelix.core.export.task.extract.VolumeProviderListener
import com.cytelix.core.util.FileUtils
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CountDownLatch

/**
 * Everything runs on the calling thread: the extraction tasks are invoked through call() and the
 * final mix is awaited, so call() returns only once the audio file is written or an error is
 * thrown.
 */
class AudioExportTask(
    private val context: Context,
    private val explainData: ExplainData,
    private val exportMode: ExportMode,
) : BaseExportTask() {

    private val TAG = javaClass.simpleName

    /**
     * One input to the final mix: a file path and its offset in milliseconds. Each producer below
     * divides a microsecond position by 1000, except background music, which uses 0.
     */
    data class MergeVoice(
        val path: String,
        val startTime: Long,
    )

    override fun call(): String {
        val mergeVoices = mutableListOf<MergeVoice>()
        /**
         * Total timeline length in microseconds; it sizes both the silent placeholder and the
         * background-music clip.
         */
        var mergeTotalDuration = 0L
        if (exportMode == ExportMode.All) {
            // Maps a video's media path to its extracted, volume-adjusted audio file; filled in
            // this first pass so the second pass can place each file on the timeline.
            val volumedAudios = mutableMapOf<String, String>()
            explainData.mediaSections.forEach { mediaSection ->
                mergeTotalDuration += mediaSection.getMediaSectionDurationUs(exportMode)
                if (mediaSection.mediaType == MediaSection.MediaType.Video) {
                    // The listener lets the extractor ask, for any pts, whether this section has a
                    // recording at that time.
                    val volumedAudio = AudioExtractTask(
                        context,
                        mediaSection.mediaPath,
                        explainData.editSettings.volumeSetting,
                        volumeProviderListener = object : VolumeProviderListener {
                            override fun hasRecordInPts(pts: Long): Boolean {
                                return mediaSection.haveRecordInTime(pts)
                            }
                        },
                    ).call()
                    // A blank result means nothing was extracted, so that video contributes no
                    // original audio.
                    if (volumedAudio.isNotBlank()) {
                        volumedAudios[mediaSection.mediaPath] = volumedAudio
                    }
                }
                // Cancellation is checked after each section's extraction; returning an empty
                // string ends the task without mixing.
                if (cancel) return ""
            }

            // Running offset in microseconds of the current section on the merged timeline.
            // Example: sections lasting 5,000,000 and 3,000,000 start at 0 and 5,000,000.
            var startTime = 0L
            explainData.mediaSections.forEach { mediaSection ->
                if (mediaSection.mediaType == MediaSection.MediaType.Video) {
                    val volumedAudio = volumedAudios[mediaSection.mediaPath]
                    if (!volumedAudio.isNullOrEmpty()) {
                        mergeVoices.add(
                            MergeVoice(path = volumedAudio, startTime = startTime / 1000)
                        )
                    }
                }
                // With TTS enabled, each subtitle's synthesized clip replaces the raw recording;
                // otherwise the recording file is used. Example: a section offset of 5,000,000 and
                // a subtitle startPts of 1,200,000 give a 6,200 ms delay.
                mediaSection.recordSections.forEach { recordSection ->
                    if (explainData.editSettings.ttsSetting.enable) {
                        recordSection.recordSubtitles.forEach { recordSubtitle ->
                            val ttsData = recordSubtitle.subtitleTtsData
                            if (ttsData != null) {
                                // A subtitle whose TTS file does not exist is skipped without
                                // error and simply drops out of the mix.
                                if (FileUtils.exist(ttsData.ttsPath)) {
                                    mergeVoices.add(
                                        MergeVoice(
                                            path = ttsData.ttsPath,
                                            startTime = (startTime + recordSubtitle.startPts) / 1000,
                                        )
                                    )
                                }
                            }
                        }
                    } else if (FileUtils.exist(recordSection.recordOutputPath)) {
                        mergeVoices.add(
                            MergeVoice(
                                path = recordSection.recordOutputPath,
                                startTime = (startTime + recordSection.startPts) / 1000,
                            )
                        )
                    }
                }

                // Advances by the same duration that was added to mergeTotalDuration, keeping
                // every offset within the placeholder's length.
                startTime += mediaSection.getMediaSectionDurationUs(exportMode)
            }
        } else if (exportMode == ExportMode.Part) {
            val volumedAudios = mutableMapOf<ExportPartSection, String>()
            // Part mode keeps only the recorded ranges, so the timeline length is the sum of those
            // ranges.
            val exportPartSections = preparePartExportSection(explainData)
            mergeTotalDuration = calculateDurationUs(exportPartSections)
            // When the video volume under recordings is 0, extraction is skipped, since the
            // original audio would be silent in every part.
            if (explainData.editSettings.volumeSetting.getVideoVolumeWithRecord() != 0) {
                exportPartSections.forEach { exportPartSection ->
                    if (exportPartSection.mediaType == MediaSection.MediaType.Video) {
                        val volumedAudio = AudioExtractTask(
                            context,
                            exportPartSection.mediaPath,
                            explainData.editSettings.volumeSetting,
                            startPts = exportPartSection.recordSection.startPts,
                            endPts = exportPartSection.recordSection.endPts,
                            volumeProviderListener = object : VolumeProviderListener {
                                // Every pts in startPts..endPts lies inside the recording that
                                // defines this part, so the answer is always true.
                                override fun hasRecordInPts(pts: Long): Boolean = true
                            },
                        ).call()
                        if (volumedAudio.isNotBlank()) {
                            volumedAudios[exportPartSection] = volumedAudio
                        }
                    }
                    if (cancel) return ""
                }
            }

            // Offset in microseconds of the current part on the condensed timeline; each part
            // advances it by its own length, endPts - startPts.
            var startTime = 0L
            exportPartSections.forEach { exportPartSection ->
                val duration: Long =
                    exportPartSection.recordSection.endPts - exportPartSection.recordSection.startPts
                if (explainData.editSettings.ttsSetting.enable) {
                    exportPartSection.recordSection.recordSubtitles.forEach { recordSubtitle ->
                        val ttsData = recordSubtitle.subtitleTtsData
                        if (ttsData != null) {
                            // TTS clips are placed relative to the part's start. Example: a part
                            // spanning 3,000,000..7,000,000 at offset 10,000,000, with a subtitle
                            // at 4,500,000, gives an offset of 1,500,000 and an 11,500 ms delay.
                            val timeOffset =
                                recordSubtitle.startPts - exportPartSection.recordSection.startPts
                            if (FileUtils.exist(ttsData.ttsPath)) {
                                mergeVoices.add(
                                    MergeVoice(
                                        path = ttsData.ttsPath,
                                        startTime = (startTime + timeOffset) / 1000,
                                    )
                                )
                            }
                        }
                    }
                } else {
                    // Without TTS, the whole recording file starts exactly at the part's offset.
                    if (FileUtils.exist(exportPartSection.recordSection.recordOutputPath)) {
                        mergeVoices.add(
                            MergeVoice(
                                path = exportPartSection.recordSection.recordOutputPath,
                                startTime = startTime / 1000,
                            )
                        )
                    }
                }

                if (exportPartSection.mediaType == MediaSection.MediaType.Video) {
                    val volumedAudio = volumedAudios[exportPartSection]
                    if (!volumedAudio.isNullOrEmpty()) {
                        mergeVoices.add(
                            MergeVoice(
                                path = volumedAudio,
                                startTime = startTime / 1000,
                            )
                        )
                    }
                }

                startTime += duration
            }
        } else {
            mergeTotalDuration = 0L
        }
        /**
         * Final cancellation check before the background music and FFmpeg work begin.
         */
        if (cancel) return ""

        /**
         * Music is added only when it is enabled, its volume is positive, a music entry exists and
         * its download is already cached; if any condition fails, music is left out without an
         * error.
         */
        if (explainData.editSettings.bgMusicSetting.enable &&
            explainData.editSettings.volumeSetting.backgroundMusicVolume > 0
        ) {
            val musicInfo = explainData.editSettings.bgMusicSetting.musicBean
            if (musicInfo != null) {
                if (MediaMaterialDownloader.checkDownloadCachedFileAvailable(musicInfo.musicPath)) {
                    val onlineMusicPath =
                        MediaMaterialDownloader.getDownloadCachedFilePath(musicInfo.musicPath)
                    // The extractor is given the total timeline length, the music volume and the
                    // clip start offset, and its output joins the mix at offset 0.
                    val completeMusicPath = (BackgroundMusicExtractTask(
                        context,
                        onlineMusicPath,
                        mergeTotalDuration,
                        explainData.editSettings.volumeSetting.backgroundMusicVolume,
                        clipStartTimeUs = explainData.editSettings.bgMusicSetting.clipStartTimeUs.toLong()
                    ).call())
                    Log.e(TAG, "completeMusicPath = $completeMusicPath")
                    if (completeMusicPath.isNotBlank()) {
                        mergeVoices.add(MergeVoice(path = completeMusicPath, startTime = 0L))
                    }
                }
            }
        }

        /**
         * A black video with silent stereo audio spanning the whole timeline. As input 0, it sets
         * the minimum mix length, because amix keeps the longest input by default. -t rounds
         * microseconds up to hundredths of a second, so 12,345,678 becomes 12.35.
         */
        val voiceHolderPath =
            FileUtils.getExportTempDirectory(context) + File.separator + System.nanoTime() + "_voice_holder.mp4"
        FFmpeg.execute(
            "-f lavfi -i color=size=100x100:rate=1:color=black " +
                    "-f lavfi -i anullsrc=channel_layout=stereo:sample_rate=44100 " +
                    "-t ${
                        BigDecimal.valueOf(mergeTotalDuration).divide(
                            BigDecimal(1000000),
                            2,
                            RoundingMode.CEILING
                        )
                    } " +
                    voiceHolderPath
        )
        val audioOutputPath =
            FileUtils.getExportTempDirectory(context) + File.separator + System.nanoTime() + "_merged_voice.mp4"
        /**
         * Input 0 is the placeholder, so voice i in the list becomes FFmpeg input i + 1.
         */
        val outputCmd = StringBuffer(
            "-i " + voiceHolderPath
        )
        val mergeCmd = StringBuffer(" -filter_complex \"")
        // 拼接流式合成声音
        val mixCmd = StringBuffer("[0]")
        /**
         * adelay receives the same millisecond value for both channels. Example with voices at 0
         * and 6200 ms: [1]adelay=0|0[aud1];[2]adelay=6200|6200[aud2];[0][aud1][aud2]amix=3.
         */
        for (i in mergeVoices.indices) {
            val mergeVoice = mergeVoices[i]
            // 拼接输入源
            outputCmd.append(" -i ${mergeVoice.path}")
            // 延时合成
            mergeCmd.append("[${i + 1}]adelay=${mergeVoice.startTime}|${mergeVoice.startTime}[aud${i + 1}];")
            // 拼接流式合成命令
            mixCmd.append("[aud${i + 1}]")
        }

        // 生成完整的合成命令
        mixCmd.append(
            "amix=${mergeVoices.size + 1}" +
                    ":dropout_transition=1000000" +
                    ",volume=${mergeVoices.size + 1}\""
        )
        /**
         * amix scales each input down by the input count, so volume set to that count restores the
         * original levels. With no voices, the graph is [0]amix=1 and the result is the silent
         * placeholder.
         */
        mergeCmd.append(mixCmd)
        outputCmd.append(mergeCmd)
        /**
         * The black video stream is copied unchanged, so the result is an mp4 carrying the mixed
         * audio.
         */
        outputCmd.append(" -c:v copy $audioOutputPath")
        Log.e(TAG, "cmd = $outputCmd")
        /**
         * executeAsync reports through a callback; the latch blocks this thread until the callback
         * fires, and executedResult stays -1 until then.
         */
        val latch = CountDownLatch(1)
        var executedResult = -1
        FFmpeg.executeAsync(outputCmd.toString()) { executionId: Long, returnCode: Int ->
            executedResult = returnCode
            latch.countDown()
        }
        latch.await()

        Log.e(TAG, "executedResult = $executedResult , outputPath = $audioOutputPath")
        /**
         * On failure, FFmpeg's last command output is logged at error level and an
         * IllegalStateException carries the return code to the caller.
         */
        if (executedResult == Config.RETURN_CODE_SUCCESS) {
            return audioOutputPath
        } else {
            Config.printLastCommandOutput(Log.ERROR)
            throw IllegalStateException("音频生成失败: $executedResult")
        }
    }
}
