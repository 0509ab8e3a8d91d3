/*
 * Full-screen editor overlay for one subtitle: an EditText whose every change is mirrored into a
 * SubtitlePreviewView, plus cancel, save and delete controls. open() attaches the listener, seeds
 * the preview and the text, and shows the view. Save reports the typed text through
 * SubtitleEditListener, and delete reports an empty string after a confirmation dialog; both then
 * close the editor. The keyboard is hidden whenever the view stops being visible.
 */
package com.cytelix.core.widget.subtitle

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.cytelix.core.R
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.widget.adapter.TextWatcherAdapter
import com.cytelix.core.widget.window.ConfirmWindow
import com.cytelix.module_base.util.KeyBoardUtils
import com.cytelix.module_base.util.ToastUtil

class SubtitleEditView : FrameLayout {
    private var subtitleSetting = SubtitleSetting()
    private var text: String = ""
    internal var subtitleEditListener: SubtitleEditListener? = null

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context)
            .inflate(R.layout.subtitle_edit_view, this, true)
        findViewById<EditText>(R.id.edit_text).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Live preview: each edit, including the setText in open(), redraws the preview
                // with the new text.
                findViewById<SubtitlePreviewView>(R.id.subtitle_preview).updateText(s.toString())
            }
        })

        // Cancel closes without calling the listener, so the subtitle keeps its previous text.
        findViewById<View>(R.id.cancel).setOnClickListener {
            close()
        }

        findViewById<View>(R.id.save).setOnClickListener {
            subtitleEditListener?.onUpdateSubtitleText(findViewById<EditText>(R.id.edit_text).text.toString())
            close()
        }
        // The keyboard is hidden before the dialog appears. Cancelling the dialog makes the field
        // focusable again, refocuses it and brings the keyboard back.
        findViewById<View>(R.id.delete).setOnClickListener {
            KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_text), context)
            ConfirmWindow.show(
                context,
                "确定删除",
                "取消",
                "是否确定删除本段字幕",
                object : ConfirmWindow.ConfirmListener {
                    override fun onConfirm() {
                        ToastUtil.showToast("删除成功")
                        // An empty string is how a deletion is reported to the listener.
                        subtitleEditListener?.onUpdateSubtitleText("")
                        close()
                    }
                }, object : ConfirmWindow.CancelListener {
                    override fun onCancel() {
                        findViewById<EditText>(R.id.edit_text).apply {
                            isFocusable = true
                            isFocusableInTouchMode = true
                            requestFocus()
                        }
                        KeyBoardUtils.openKeybord(findViewById<EditText>(R.id.edit_text), context)
                    }
                })
        }
        // Tapping the preview behaves exactly like the save button.
        findViewById<View>(R.id.subtitle_preview).setOnClickListener {
            findViewById<TextView>(R.id.save).performClick()
        }
        setOnClickListener {
            // Consume clicks so they don't reach the views underneath
        }
    }

    fun open(
        subtitleText: String,
        subtitleSetting: SubtitleSetting,
        subtitleEditListener: SubtitleEditListener
    ) {
        this.subtitleEditListener = subtitleEditListener
        // The preview is seeded before setText, so the text-change callback that setText triggers
        // updates a preview already holding this setting.
        findViewById<SubtitlePreviewView>(R.id.subtitle_preview).init(subtitleText, subtitleSetting)
        KeyBoardUtils.openKeybord(findViewById<EditText>(R.id.edit_text), context)
        findViewById<EditText>(R.id.edit_text).apply {
            requestFocus()
            // Places the cursor after the existing text.
            setText(SpannableStringBuilder(subtitleText))
            setSelection(subtitleText.length)
        }
        visibility = View.VISIBLE
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Hiding the view from outside, not only through close(), also dismisses the keyboard.
        if (visibility != View.VISIBLE) {
            KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_text), context)
        }
    }

    fun close() {
        KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_text), context)
        visibility = View.GONE
    }

    interface SubtitleEditListener {
        fun onUpdateSubtitleText(updatedText: String)
    }
}
