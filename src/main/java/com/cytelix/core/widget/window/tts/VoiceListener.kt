/*
 * Lets the speaker grid report taps and ask which speaker to highlight.
 */
package com.cytelix.core.widget.window.tts

import com.cytelix.core.http.VoiceSpeaker

interface VoiceListener {
    fun onClickVoiceSpeaker(voiceSpeaker: VoiceSpeaker)
    fun selectedVoiceSpeaker(): VoiceSpeaker?
}
