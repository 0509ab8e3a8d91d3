/*
 * Drives the splash screen's privacy consent dialog and the screens it leads to, under
 * Robolectric. Each test builds SplashActivity, takes the latest CommonExtTipsDialog from
 * ShadowDialog, clicks its buttons or links, and asserts on the intent the activity started and on
 * whether it is finishing. Consent is read back through App.instance(), and within one test it
 * carries over to a second splash. One test follows the agreement link into CommonWebViewActivity
 * and checks how that page handles back.
 */
package com.cytelix.explain

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.cytelix.explain.feature.CommonWebViewActivity
import com.cytelix.explain.feature.MediaChooseActivity
import com.cytelix.module_base.widget.dialog.CommonExtTipsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Returns the dialog shown most recently, or null if none has been shown since the last reset.
     * The cast throws if the latest dialog is of another type.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as CommonExtTipsDialog?

    @Test
    fun firstLaunchAgreeGoesHomeAndIsKept() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        dialog()!!.findViewById<TextView>(R.id.dialog_confirm_button)!!.performClick()
        assertTrue(App.instance().isAgreePrivacy())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        // Clears the recorded latest dialog, so the null check below reflects only the second
        // splash.
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(dialog())
        // With consent already stored, no dialog appears and nothing starts at once. MainActivity
        // starts only after the main looper advances 300 ms, so the launch is posted with a delay
        // of no more than that.
        assertNull(shadowOf(again).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)

        // The home screen built in the same test: its new_video button leads to the media picker.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<android.view.View>(R.id.new_video)!!.performClick()
        assertEquals(MediaChooseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun declineClosesWithoutConsent() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        dialog()!!.findViewById<TextView>(R.id.dialog_cancel_button)!!.performClick()
        assertTrue(splash.isFinishing)
        assertFalse(App.instance().isAgreePrivacy())
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun backOrOutsideTouchLeavesTheConsentDialogOpen() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val consent = dialog()!!
        consent.onBackPressed()
        // An outside touch at 0, 0 and a back press both follow. Neither may dismiss the consent
        // dialog or finish the splash. This is the reverse of the next test, where outside
        // cancellation is switched on.
        consent.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertTrue(consent.isShowing && !splash.isFinishing)
    }

    @Test
    fun tipsDialogTakesTitleVisibilityContentSizeAndOutsideTouch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val tips = CommonExtTipsDialog(splash).setTitle("title")
        tips.showTitle(false)
        tips.setDialogCanceledOnTouchOutside(true)
        tips.show()
        // The size is set after show. textSize reports pixels, so the expected value is 14 sp
        // converted through the display metrics.
        tips.setContentSize(14)
        assertEquals(View.GONE, tips.findViewById<View>(R.id.dialog_title_text)!!.visibility)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, splash.resources.displayMetrics),
            tips.findViewById<TextView>(R.id.dialog_content_text)!!.textSize)
        tips.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertFalse(tips.isShowing)
    }

    @Test
    fun agreementLinkOpensWebPageWhoseBackWalksHistory() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val content = dialog()!!.findViewById<TextView>(R.id.dialog_content_text)!!
        // The consent text is a Spanned carrying exactly two clickable spans. The second one opens
        // the video agreement page.
        val links = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        assertEquals(2, links.size)
        links[1].onClick(content)
        val intent = shadowOf(splash).nextStartedActivity
        assertTrue(intent.getStringExtra("url")!!.contains("videoagreement.html"))

        val page = Robolectric.buildActivity(CommonWebViewActivity::class.java, intent).setup().get()
        val web = page.findViewById<WebView>(R.id.webview)!!
        assertEquals(intent.getStringExtra("url"), shadowOf(web).lastLoadedUrl)
        // With history available, the back key must step back in the WebView once and keep the
        // page open. The back_image button finishes the page regardless of history.
        shadowOf(web).setCanGoBack(true)
        page.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(page.isFinishing)
        assertEquals(1, shadowOf(web).goBackInvocations)
        page.findViewById<android.view.View>(R.id.back_image)!!.performClick()
        assertTrue(page.isFinishing)
    }
}
