/*
 * Asks whether the video segment at an audio pts has a recording.
 */
package com.cytelix.core.export.task.extract

interface VolumeProviderListener {

    /**
     * 当前处理到的音频Pts对应的视频段是否有录音
     */
    fun hasRecordInPts(pts: Long): Boolean

}
