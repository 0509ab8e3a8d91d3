/*
 * Shows a centered two-button popup whose message and button labels come from the constructor, and
 * reports the user's choice through two single-method listener interfaces. Callers go through the
 * companion show; the four-argument overload supplies a fixed cancel label and leaves the cancel
 * listener out. onCreate writes the texts into the inflated layout and wires both buttons, each
 * running its listener before dismissing. Closing by an outside tap or the back key calls neither
 * listener.
 */
package com.cytelix.core.widget.window

import android.content.Context
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.core.R

class ConfirmWindow(context: Context,
                    private val confirmText: String,
                    private val cancelText: String,
                    private val content: String,
                    private val confirmListener: ConfirmListener,
                    private val cancelListener: CancelListener? = null
) : CenterPopupView(context) {
    companion object {
        fun show(context: Context,
                 confirmText: String,
                 cancelText: String,
                 content: String,
                 confirmListener: ConfirmListener,
                 cancelListener: CancelListener? = null
        ) {
            XPopup.Builder(context)
                    .hasShadowBg(true)
                    .dismissOnTouchOutside(true)
                    .dismissOnBackPressed(true)
                    .asCustom(ConfirmWindow(
                            context,
                            confirmText,
                            cancelText,
                            content,
                            confirmListener,
                            cancelListener
                    )).show()
        }

        fun show(context: Context,
                 confirmText: String,
                 content: String,
                 confirmListener: ConfirmListener
        ) {
            show(
                    context,
                    confirmText,
                    "取消",
                    content,
                    confirmListener
            )
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_confirm
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_confirm).text = confirmText
        findViewById<TextView>(R.id.tv_cancel).text = cancelText

        // The listener runs before dismiss, so it is called while the popup is still on screen.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            confirmListener.onConfirm()
            dismiss()
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            // The cancel listener is optional, so tapping cancel when none was given only closes
            // the popup.
            cancelListener?.onCancel()
            dismiss()
        }
    }

    interface ConfirmListener {
        fun onConfirm()
    }

    interface CancelListener {
        fun onCancel()
    }
}
