package com.cytelix.core.bean

/**
 * tts文字转语音任务
 */
data class TtsTransferTask(
    val recordSubtitle: RecordSubtitle,
    val voiceId: String)
