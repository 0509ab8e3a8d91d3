/*
 * Row taps, clip taps and the current selection, exchanged with the music list.
 */
package com.cytelix.core.widget.window.music

import com.cytelix.core.http.MusicBean

interface MusicListListener {
    fun selectedMusicBean(): MusicBean?
    fun onClickMusicBean(musicBean: MusicBean)
    fun onClickMusicClip(musicBean: MusicBean)
}
