package com.cytelix.core.bean

enum class SubtitleTextSize(val textSize: Int) {
    Small3(40),
    Small2(50),
    Small(60),
    Default(70),
    Big(80),
    Big2(100),
    Big3(120);

    // Text sizes are defined for a 1080-wide frame and scaled to the real width.
    fun getRealSize(realWidth: Int): Int {
        // Example: Default (70) at width 720 gives 46.67, truncated to 46.
        return (textSize / 1080.0f * realWidth).toInt()
    }
}
