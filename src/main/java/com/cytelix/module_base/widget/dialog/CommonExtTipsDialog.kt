/*
 * A confirm/cancel tips dialog built with chained setters. Title, content, button labels, the
 * title and outside-touch flags, and the callbacks are kept in fields and applied to the layout
 * only in onCreate. So they must be set before the first show. The color, size and spannable
 * setters write straight to views found with findViewById. Those views exist only once onCreate
 * has set the layout, so those setters belong after show. A button tap dismisses the dialog, then
 * runs that button's interface listener and its lambda.
 */
package com.cytelix.module_base.widget.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cytelix.module_base.R

class CommonExtTipsDialog : Dialog {

    private var mTitleText: String = ""
    private var mContentText: String = ""
    private var mConfirmText: String = ""
    private var mCancelText: String = ""
    private var mShowTitle: Boolean = true
    private var mCanceledOnTouchOutside: Boolean = true
    private var mCancelCallBack: () -> Unit = {}
    private var mConfirmCallBack: () -> Unit = {}
    /**
     * Interface listeners are kept beside the lambda callbacks above, and a click runs both.
     * Setting a button through one overload leaves whatever the other overload stored still in
     * place.
     */
    private var onDialogConfirm: OnDialogConfirm? = null
    private var onDialogCancel: OnDialogCancel? = null
    interface OnDialogConfirm {
        fun confirm()
    }

    interface OnDialogCancel {
        fun onCancel()
    }

    constructor(context: Context) : super(context, R.style.MyDialog)

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.layout_common_ext_tips_dialog)
        // Dismissal happens before the callbacks, so a callback that opens another dialog is not
        // stacked under this one.
        findViewById<TextView>(R.id.dialog_confirm_button).setOnClickListener {
            dismiss()
            onDialogConfirm?.confirm()
            mConfirmCallBack.invoke()
        }
        findViewById<TextView>(R.id.dialog_cancel_button).setOnClickListener {
            dismiss()
            onDialogCancel?.onCancel()
            mCancelCallBack.invoke()
        }

        // Empty strings leave the layout's default text in place for the title and both buttons.
        if (!TextUtils.isEmpty(mTitleText)) findViewById<TextView>(R.id.dialog_title_text).text = mTitleText
        findViewById<TextView>(R.id.dialog_content_text).text = mContentText
        if (!TextUtils.isEmpty(mConfirmText)) findViewById<TextView>(R.id.dialog_confirm_button).text = mConfirmText
        if (!TextUtils.isEmpty(mCancelText)) findViewById<TextView>(R.id.dialog_cancel_button).text = mCancelText
        findViewById<TextView>(R.id.dialog_title_text).visibility = if (mShowTitle && !mTitleText.isNullOrBlank()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.dialog_content_text).visibility = if (!mContentText.isNullOrBlank()) View.VISIBLE else View.GONE
        // These run on first show and override any cancelable value given to the constructor. A
        // dialog closed by an outside touch is also closed by back, so the flag is set last.
        setCancelable(false);//点击返回不关闭
        setCanceledOnTouchOutside(mCanceledOnTouchOutside);//点击外部是否关闭

    }

    /**
     * Read only in onCreate, so a call after the first show has no effect.
     */
    fun setDialogCanceledOnTouchOutside(enable: Boolean) {
        mCanceledOnTouchOutside = enable
    }

    fun showTitle(show: Boolean) {
        mShowTitle = show
    }

    /**
     * The single-argument setTextSize takes the value as sp, so 16 means 16sp.
     */
    fun setContentSize(size: Int) {
        findViewById<TextView>(R.id.dialog_content_text).textSize = size.toFloat()
    }

    fun setTitle(title: String): CommonExtTipsDialog {
        mTitleText = title
        return this
    }

    /**
     * Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as
     * "red1". Forms like "#FF0000" or "#80FF0000" are accepted.
     */
    fun setCancelTextColor(color: String) {
        findViewById<TextView>(R.id.dialog_cancel_button).setTextColor(Color.parseColor(color))
    }

    fun setConfirmTextColor(color: String) {
        findViewById<TextView>(R.id.dialog_confirm_button).setTextColor(Color.parseColor(color))
    }

    fun setConfirmTextColor(color: Int) {
        findViewById<TextView>(R.id.dialog_confirm_button).setTextColor(color)
    }

    fun setContent(content: String): CommonExtTipsDialog {
        mContentText = content
        return this
    }

    /**
     * LinkMovementMethod lets ClickableSpans in the text receive taps. The transparent highlight
     * stops a tapped span from being tinted.
     */
    fun setContentSpannableString(spannableString: SpannableString) {
        findViewById<TextView>(R.id.dialog_content_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.dialog_content_text).text = spannableString
        findViewById<TextView>(R.id.dialog_content_text).gravity = Gravity.NO_GRAVITY
        findViewById<TextView>(R.id.dialog_content_text).highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
        findViewById<TextView>(R.id.dialog_content_text).movementMethod = LinkMovementMethod.getInstance()
    }

    fun setSubContentSpannableString(spannableString: String) {
        findViewById<TextView>(R.id.dialog_sub_content_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.dialog_sub_content_text).text = spannableString
    }

    /**
     * A null listener clears the stored interface callback. The lambda set by the other overload
     * is kept.
     */
    fun setConfirm(text: String, onDialogConfirm: OnDialogConfirm? = null): CommonExtTipsDialog {
        this.onDialogConfirm = onDialogConfirm
        mConfirmText = text
        return this
    }

    fun setConfirm(text: String, onConfirm: () -> Unit = {}): CommonExtTipsDialog {
        mConfirmText = text
        mConfirmCallBack = onConfirm
        return this
    }

    fun setCancel(text: String, onDialogCancel: OnDialogCancel? = null): CommonExtTipsDialog {
        mCancelText = text
        this.onDialogCancel = onDialogCancel
        return this
    }

    fun setCancel(text: String, onCancel: () -> Unit = {}): CommonExtTipsDialog {
        mCancelText = text
        mCancelCallBack = onCancel
        return this
    }

    /**
     * The unit is stated explicitly here, unlike setContentSize, so fractional sizes such as 17.5f
     * are kept.
     */
    fun setTitleTextSize(size:Float){
        findViewById<TextView>(R.id.dialog_title_text).setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }
}
