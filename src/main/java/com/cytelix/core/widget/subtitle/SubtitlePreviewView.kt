/*
 * Preview surface that draws the current subtitle text through SubtitleDrawerHelper at the view's
 * measured size. It is always vertically centred, whatever gravity the caller's setting holds.
 */
package com.cytelix.core.widget.subtitle

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.SubtitleTextGravity

class SubtitlePreviewView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var subtitleSetting = SubtitleSetting()
    private var text = ""
    /**
     * Redraws at the new size, because the layout width and text size are derived from the width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        SubtitleDrawerHelper.doDrawSubtitle(canvas, text, measuredWidth, measuredHeight, subtitleSetting)
    }

    fun init(text: String, subtitleSetting: SubtitleSetting) {
        this.subtitleSetting = subtitleSetting.copy()
        // Center is set on the result of copy() rather than on the argument itself.
        this.subtitleSetting.subtitleTextGravity = SubtitleTextGravity.Center
        this.text = text
        invalidate()
    }

    fun updateText(text: String) {
        this.text = text
        invalidate()
    }
}
