/*
 * Shows a centered popup whose confirm button copies a fixed text to the system clipboard, shows a
 * toast and closes the popup. The companion show builds it with a shadowed background and lets an
 * outside tap or the back key close it without copying anything.
 */
package com.cytelix.core.widget.window

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.cytelix.core.R
import com.cytelix.module_base.util.ToastUtil

class AddWeixinWindow(context: Context) : CenterPopupView(context) {
    companion object {
        fun show(
                context: Context
        ) {
            XPopup.Builder(context)
                    .hasShadowBg(true)
                    .dismissOnTouchOutside(true)
                    .dismissOnBackPressed(true)
                    .asCustom(
                            AddWeixinWindow(
                                    context
                            )
                    ).show()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_add_weixin
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // setText replaces whatever clip the clipboard held, and the copied text is fixed in
            // code rather than read from the layout.
            clipboardManager.setText("example_wechat")
            ToastUtil.showToast("复制成功")
            dismiss()
        }
    }


}
