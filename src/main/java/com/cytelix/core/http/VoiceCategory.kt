/*
 * Holds only a category's numeric id and name, with no speakers attached.
 */
package com.cytelix.core.http

data class VoiceCategory(
        val cateId: Int,
        val cateName: String
)
