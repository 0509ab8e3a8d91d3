/*
 * Shows a launch screen that either opens MainActivity after a short delay, if privacy consent was
 * saved earlier, or first shows a consent dialog whose buttons decide whether to continue. The
 * dialog text is one SpannableString in which the software and user protocol names are made
 * clickable by span ranges computed from the lengths of the joined text pieces. Each clickable
 * name opens its agreement page in CommonWebViewActivity, with a 500 ms guard against repeated
 * taps.
 */
package com.cytelix.explain

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cytelix.explain.feature.CommonWebViewActivity
import com.cytelix.module_base.widget.dialog.CommonExtTipsDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.startActivity

/**
 * 启动页
 */

class SplashActivity : AppCompatActivity() {

    /**
     * Consent was saved on an earlier launch, so the dialog is skipped and MainActivity opens
     * after 300 ms; finish removes the splash from the back stack.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (App.instance().isAgreePrivacy()) {
            // Posting on the decor view runs the switch on the main thread once the delay passes.
            window.decorView.postDelayed({
                startActivity<MainActivity>()
                finish()
            }, 300)
        } else {
            // Agreeing saves consent before opening MainActivity, so later launches take the
            // branch above. Declining saves nothing and closes the app, so the dialog shows again
            // next launch. Back and outside touches leave the dialog open, as only its buttons lead on.
            showProtocolDialog(this, {
                App.instance().agreePrivacy()
                startActivity<MainActivity>()
                finish()
            }, {
                finish()
            }, false)
        }
    }

    /**
     * Requests three permissions at once and runs callback after the result arrives.
     */
    private fun checkMidPermission(callback: () -> Unit) {
        RxPermissions(this)
            .request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe(object : Observer<Boolean> {

                override fun onComplete() {
                }

                // RxPermissions emits one combined Boolean here, and callback runs whether it is
                // true or false.
                override fun onNext(t: Boolean) {
                    callback.invoke()
                }

                // Errors are ignored, so callback does not run in that case.
                override fun onError(e: Throwable) {
                }

                override fun onSubscribe(d: Disposable) {
                }

            })
    }

    /**
     * Builds the message, adds clickable coloured spans over the two protocol names, and shows it
     * in a dialog whose cancel and confirm buttons call disagree and agree; cancelable defaults to
     * true.
     */
    private fun showProtocolDialog(context: Context, agree: () -> Unit, disagree: () -> Unit, cancelable: Boolean = true) {
        val welcomeTips = "欢迎您使用${context.getString(R.string.app_name)}APP，我们非常重视您的个人信息安全和隐私保护。\n\n请充分阅读并理解"
        val softwareProtocol = context.getString(R.string.software_protocol)
        val userProtocol = context.getString(R.string.user_protocol)
        val message = welcomeTips + softwareProtocol + "和" + userProtocol + "，点击\"同意\"表示您已阅读并且认可所有条款。"

        val spannableString = SpannableString(message)

        // Starts at -1 so the first tap always passes the 500 ms check; the var is captured by the
        // span, so each dialog keeps its own value.
        var softwareProtocolClickTime = -1L
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val now = System.currentTimeMillis()
                // Taps within 500 ms of the last accepted tap are dropped, so a double tap opens
                // the page once.
                if (now - softwareProtocolClickTime > 500) {
                    softwareProtocolClickTime = now
                    // The time query value is the current millis, so each opened URL differs.
                    CommonWebViewActivity.launchActivity(
                        this@SplashActivity,
                        "",
                        "https://agreements.example/resources/agreements/shishuo/videoservice.html?type=20&time=${System.currentTimeMillis()}"
                    )
                }
            }

            // Draws the link text light grey with no underline instead of the default link style.
            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.color = Color.LTGRAY
                textPaint.isUnderlineText = false
            }
        }, welcomeTips.length, (welcomeTips + softwareProtocol).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val blue = ContextCompat.getColor(context, R.color.main_color)
        // Colours the same range as the clickable span with the app's main colour.
        spannableString.setSpan(ForegroundColorSpan(blue), welcomeTips.length, (welcomeTips + softwareProtocol).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


        // The range starts after the joining character, so only the user protocol name is
        // clickable.
        var userProtocolClickTime = -1L
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val now = System.currentTimeMillis()
                if (now - userProtocolClickTime > 500) {
                    userProtocolClickTime = now
                    CommonWebViewActivity.launchActivity(
                        context,
                        "",
                        "https://agreements.example/resources/agreements/shishuo/videoagreement.html?type=20&time=${System.currentTimeMillis()}"
                    )
                }
            }

            override fun updateDrawState(textPaint: TextPaint) {
                textPaint.color = Color.LTGRAY
                textPaint.isUnderlineText = false
            }
        }, (welcomeTips + softwareProtocol + "和").length, (welcomeTips + softwareProtocol + "和" + userProtocol).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(blue), (welcomeTips + softwareProtocol + "和").length, (welcomeTips + softwareProtocol + "和" + userProtocol).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val dialog = CommonExtTipsDialog(context)
        dialog.setTitle("欢迎使用")
        dialog.setCancel("不同意"){
            disagree.invoke()
        }
        dialog.setConfirm("同意") {
            agree.invoke()
        }
        dialog.show()
        dialog.setContentSpannableString(spannableString)
        if (cancelable.not()) {
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
        }
    }


}
