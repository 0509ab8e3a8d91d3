package com.cytelix.core.widget.window.music

import com.cytelix.core.http.MusicBean

/**
 * Delivers the clip start and volume together with the chosen track in one call.
 */
interface MusicSettingListener {
    /**
     *@param selectedMusic 选中了歌曲
     *@param clipStartTimeUs 选中了剪辑点
     *@param volumeProgress 选中了音量大小
     */
    fun onChooseMusicConfirm(
        selectedMusic: MusicBean?,
        clipStartTimeUs: Int,
        volumeProgress: Int
    )
}
