/*
 * Defines the preset looks for subtitle text. Each preset bundles a text color, an outline stroke
 * color, a background color, a preview image resource and a flag for drawing a background box. Any
 * property an entry leaves out takes the constructor default, so the defaults act as shared
 * fallbacks.
 */
package com.cytelix.core.bean

import android.graphics.Color
import com.cytelix.core.R

/**
 * 字幕文字颜色风格
 */
enum class SubtitleTextStyle(
    val textColor: Int = 0xFFFFCF53.toInt(),
    val strokeColor: Int = Color.BLACK,
    val background: Int = Color.BLACK,
    val exampleRes: Int = R.mipmap.setting_subtitle_off,
    val isBackgroundStyle: Boolean = false
) {

    /**
     * Outline presets set only text, stroke and preview, so background stays Color.BLACK and
     * isBackgroundStyle stays false.
     */
    White(
        textColor = Color.WHITE,
        strokeColor = Color.BLACK,
        exampleRes = R.mipmap.subtitle_text_style_white
    ),

    Yellow(
        textColor = 0xFFFFCF53.toInt(),
        strokeColor = Color.BLACK,
        exampleRes = R.mipmap.subtitle_text_style_yellow
    ),

    Pink(
        textColor = 0xFFFF9292.toInt(),
        strokeColor = Color.BLACK,
        exampleRes = R.mipmap.subtitle_text_style_pink
    ),

    Blue(
        textColor = 0xFF80C2FF.toInt(),
        strokeColor = Color.BLACK,
        exampleRes = R.mipmap.subtitle_text_style_blue
    ),

    Green(
        textColor = 0xFF80E4A8.toInt(),
        strokeColor = Color.BLACK,
        exampleRes = R.mipmap.subtitle_text_style_green
    ),

    /**
     * The only preset with a white stroke.
     */
    Black(
        textColor = Color.BLACK,
        strokeColor = Color.WHITE,
        exampleRes = R.mipmap.subtitle_text_style_black
    ),

    /**
     * The only entry with isBackgroundStyle true; its stroke falls back to the default
     * Color.BLACK.
     */
    WhiteTextBlackBackground(
        textColor = Color.WHITE,
        background = 0x99000000.toInt(),
        exampleRes = R.mipmap.subtitle_text_style_background,
        isBackgroundStyle = true
    )
}
