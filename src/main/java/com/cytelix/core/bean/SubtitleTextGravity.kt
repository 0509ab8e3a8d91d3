/*
 * Subtitle vertical placements, each with a margin given as a fraction of height.
 */
package com.cytelix.core.bean

enum class SubtitleTextGravity(val verticalMarginOfHeight: Float = 0.0f) {
    Top(0.12f),
    Center(0.0f),
    Bottom(0.3f)
}
