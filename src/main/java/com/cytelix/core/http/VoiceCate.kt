/*
 * Holds one category's id, name and a mutable list of its speakers.
 */
package com.cytelix.core.http

data class VoiceCate(
        val cateId: Int,
        val cateName: String,
        val voiceDatas: MutableList<VoiceSpeaker>
)
