/*
 * Shows the page whose address arrives in the "url" extra inside a WebView, with caching off,
 * JavaScript on and the smallest text size. launchActivity builds the intent that starts it. The
 * hardware back key steps back through the WebView's history before the activity itself closes,
 * while the back image closes it at once. The WebView is destroyed together with the activity.
 */
package com.cytelix.explain.feature

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebSettings

import androidx.appcompat.app.AppCompatActivity

import com.cytelix.explain.R

import kotlinx.android.synthetic.main.activity_common_web_view.*

class CommonWebViewActivity : AppCompatActivity() {

    companion object {

        /**
         * Does nothing when context is null, and leaves out the "title" extra entirely when the
         * title is empty.
         */
        fun launchActivity(context: Context?, title: String, url: String) {
            context?.apply {
                val intent = Intent(this, CommonWebViewActivity::class.java)
                if (title.isNotEmpty()) {
                    intent.putExtra("title", title)
                }
                intent.putExtra("url", url)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_web_view)

        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.settings.javaScriptEnabled = true
        webview.loadUrl(intent.getStringExtra("url"))
        webview.settings.textSize = WebSettings.TextSize.SMALLEST

        back_image.setOnClickListener {
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed only while the WebView has history to return to; otherwise the default
        // handling runs and the activity finishes.
        if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webview.goBack() //goBack()表示返回WebView的上一页面
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after the superclass teardown.
        webview.destroy()
    }
}
