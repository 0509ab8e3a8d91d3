/*
 * Callback that reports a confirmed TTS setting: whether it is enabled, plus an optional chosen
 * speaker.
 */
package com.cytelix.core.widget.window.tts

import com.cytelix.core.http.VoiceSpeaker

interface TtsSettingListener {
    fun onTtsConfirm(enable: Boolean, voiceSpeaker: VoiceSpeaker?)
}
