// Stand-in for com.bitvale.switcher.SwitcherX (io.github.bitvale:switcher): a checkable switch view
// that toggles on tap, draws its track and knob, and reports the new state to its listener.
package com.bitvale.switcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SwitcherX @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var isChecked = true
        private set

    private var listener: ((checked: Boolean) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isClickable = true
        setOnClickListener { setChecked(!isChecked) }
    }

    /**
     * withAnimation is ignored and the state changes at once, where the library animates the knob
     * when it is true.
     */
    fun setChecked(checked: Boolean, withAnimation: Boolean = true) {
        if (checked == isChecked) return
        isChecked = checked
        invalidate()
        listener?.invoke(checked)
    }

    fun setOnCheckedChangeListener(listener: (checked: Boolean) -> Unit) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        paint.color = if (isChecked) Color.parseColor("#48EA8B") else Color.parseColor("#FF4651")
        canvas.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, paint)
        paint.color = Color.WHITE
        val cx = if (isChecked) w - h / 2 else h / 2
        canvas.drawCircle(cx, h / 2, h / 2 - 4, paint)
    }
}
