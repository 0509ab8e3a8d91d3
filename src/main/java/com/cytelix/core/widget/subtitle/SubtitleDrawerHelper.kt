/*
 * Renders one subtitle string onto a canvas inside a box that leaves 10% of the width free on each
 * side. Lines are wrapped and centred by a StaticLayout and ellipsized once they exceed the height
 * left by the gravity's vertical margin. doDrawSubtitle picks the style: background mode draws
 * once with a black BackgroundColorSpan behind the text, while outline mode draws a thick stroke
 * pass in strokeColor and then a fill pass in textColor over it. Each pass writes the drawn text's
 * bounds into textContentRect, so in outline mode the fill pass sets the final value.
 */
package com.cytelix.core.widget.subtitle

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.SubtitleTextGravity
import kotlin.math.max

object SubtitleDrawerHelper {
    fun doDrawSubtitle(
        canvas: Canvas,
        text: String,
        parentWidth: Int,
        parentHeight: Int,
        subtitleSetting: SubtitleSetting,
        textContentRect: Rect = Rect()
    ) {
        // Background style needs no outline, so a single fill pass in textColor is enough.
        if (subtitleSetting.subtitleTextStyle.isBackgroundStyle) {
            drawText(
                canvas,
                text,
                parentWidth,
                parentHeight,
                subtitleSetting,
                Paint.Style.FILL,
                subtitleSetting.subtitleTextStyle.textColor,
                textContentRect
            )
        } else {
            // The outline is drawn first so the fill pass drawn next covers the glyph interiors,
            // leaving only the outer edge of the stroke visible.
            drawText(
                canvas,
                text,
                parentWidth,
                parentHeight,
                subtitleSetting,
                Paint.Style.FILL_AND_STROKE,
                subtitleSetting.subtitleTextStyle.strokeColor,
                textContentRect
            )
            drawText(
                canvas,
                text,
                parentWidth,
                parentHeight,
                subtitleSetting,
                Paint.Style.FILL,
                subtitleSetting.subtitleTextStyle.textColor,
                textContentRect,
            )
        }
    }

    private fun drawText(
        canvas: Canvas,
        text: String,
        parentWidth: Int,
        parentHeight: Int,
        subtitleSetting: SubtitleSetting,
        paintStyle: Paint.Style,
        color: Int,
        textContentRect: Rect = Rect(),
        isFakeBoldText: Boolean = false,
    ) {
        // Saved here and restored after drawing, so the translate below does not shift later
        // drawing on the same canvas.
        canvas.save()
        // Example: parentWidth 1000 gives a margin of 100 per side and a layout width of 800.
        val horizontalMargin = parentWidth * 0.1f
        val width = (parentWidth - 2 * horizontalMargin).toInt()
        val textSize = subtitleSetting.subtitleTextSize.getRealSize(parentWidth)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = paintStyle
            this.textSize = textSize.toFloat()
            this.color = color
            // Stroke passes are always fake-bold; fill passes are only fake-bold when
            // isFakeBoldText is passed, which doDrawSubtitle does not do.
            this.isFakeBoldText = paintStyle == Paint.Style.FILL_AND_STROKE || isFakeBoldText
            if (paintStyle == Paint.Style.FILL_AND_STROKE) {
                // Stroke width scales with text size, e.g. 4 px for a 40 px text, and round joins
                // keep the outline's corners rounded.
                strokeWidth = textSize * 0.1f
                strokeJoin = Paint.Join.ROUND
            }
        }
        // Trimmed so leading or trailing whitespace and newlines add no empty lines and do not
        // shift the centring.
        val trimmedText = text.trim()
        val styledText = SpannableString(trimmedText)
        if (subtitleSetting.subtitleTextStyle.isBackgroundStyle) {
            styledText.setSpan(
                BackgroundColorSpan(Color.BLACK),
                0,
                trimmedText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Height available to the text is the parent minus one vertical margin, e.g. 1000 - 1000 *
        // 0.1 = 900.
        val edgeHeight = parentHeight - parentHeight * subtitleSetting.subtitleTextGravity.verticalMarginOfHeight
        // The first line's height turns the free height into a line limit: 900 / 50 allows 18
        // lines, with the end ellipsized beyond that. At least one line is always allowed, even if
        // a single line is taller than the free space.
        val textLineHeight = getTextLineHeight(styledText, paint, width)
        val staticLayout = getStaticLayout(
            styledText,
            paint,
            width,
            max((edgeHeight / textLineHeight).toInt(), 1)
        )
        val textHeight = staticLayout.height
        // Top of the layout. With a 100 px text and a 0.1 margin in a 1000 px parent, Bottom gives
        // 1000 - 100 - 100 = 800 and Top gives 100. Center gives 500 - 50 = 450 and ignores the
        // margin.
        val marginTop = when (subtitleSetting.subtitleTextGravity) {
            SubtitleTextGravity.Bottom -> {
                parentHeight - textHeight - parentHeight * subtitleSetting.subtitleTextGravity.verticalMarginOfHeight
            }

            SubtitleTextGravity.Top -> {
                parentHeight * subtitleSetting.subtitleTextGravity.verticalMarginOfHeight
            }

            SubtitleTextGravity.Center -> {
                parentHeight / 2 - textHeight / 2f
            }
        }
        canvas.translate(horizontalMargin, marginTop)
        staticLayout.draw(canvas)
        canvas.restore()
        // A single line only occupies its own width, not the full layout width
        val textWidth: Int = if (textHeight == textLineHeight) {
            getTextWidth(styledText, paint, width)
        } else width
        // The bounds are centred on the parent width, e.g. a 300 px line in a 1000 px parent spans
        // 350 to 650, and vertically they match the drawn layout.
        textContentRect.set(
            (parentWidth - textWidth) / 2,
            marginTop.toInt(),
            (parentWidth + textWidth) / 2,
            (marginTop + textHeight).toInt()
        )
    }

    private fun getStaticLayout(
        spannableString: CharSequence,
        textPaint: TextPaint,
        width: Int,
        maxLine: Int = Int.MAX_VALUE
    ): StaticLayout {
        // On API 23 and later the builder applies maxLine. Both branches centre each line, leave
        // out the extra font padding and ellipsize the end within width.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(spannableString, 0, spannableString.length, textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setEllipsizedWidth(width)
                .setMaxLines(maxLine)
                .build()
        } else {
            // The pre-23 constructor also sets a 1.2 line-spacing multiplier.
            @Suppress("DEPRECATION")
            StaticLayout(
                spannableString, 0, spannableString.length, textPaint, width, Layout.Alignment.ALIGN_CENTER,
                1.2f, 0f,
                false,
                TextUtils.TruncateAt.END,
                width
            )
        }
    }

    private fun getTextLineHeight(text: CharSequence, textPaint: TextPaint, width: Int): Int {
        val staticLayout = getStaticLayout(
            text, textPaint, width
        )
        // Top of the second line, which is the bottom of the first. For a single line this equals
        // the layout height, and drawText relies on that to detect single-line text.
        return staticLayout.getLineTop(1)
    }

    private fun getTextWidth(text: CharSequence, textPaint: TextPaint, width: Int): Int {
        val staticLayout = getStaticLayout(text, textPaint, width)
        // Width of the first line's actual glyphs, which for single-line text is narrower than the
        // layout width.
        return staticLayout.getLineWidth(0).toInt()
    }
}
