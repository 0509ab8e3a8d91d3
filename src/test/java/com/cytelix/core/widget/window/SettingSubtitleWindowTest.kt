/*
 * Drives SettingSubtitleWindow in a bare Robolectric activity. The first case shows it with a
 * setting and two listeners, taps its gravity, size and enable controls, dismisses the popup, and
 * checks what reached each listener. The second case shows it with no setting and expects only a
 * toast.
 */
package com.cytelix.core.widget.window

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bitvale.switcher.SwitcherX
import com.cytelix.core.R
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.SubtitleTextGravity
import com.cytelix.core.bean.SubtitleTextSize
import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.widget.SideOperationView
import com.lxj.xpopup.core.BasePopupView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingSubtitleWindowTest {

    @Test
    fun editsACopyAndReportsEveryChange() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts one step below Big3, so the first enlarge tap reaches Big3 and the second hits
        // the limit toast.
        val original = SubtitleSetting(subtitleTextSize = SubtitleTextSize.Big2)
        val sent = mutableListOf<SubtitleSetting>()
        val shown = mutableListOf<Boolean>()
        SettingSubtitleWindow.show(activity, original, object : SideOperationView.SideOperationListener {
            override fun onVolumeSettingListener(volumeSetting: VolumeSetting) {}
            // Copies each reported setting so a later edit to the same object cannot change an
            // entry already recorded.
            override fun onSubtitleSettingListener(subtitleSetting: SubtitleSetting) { sent += subtitleSetting.copy() }
            override fun onTtsSettingClick() {}
        }, object : WindowVisibleListener {
            override fun onWindowVisibleChange(visible: Boolean) { shown += visible }
        })
        // Showing reports visible once, before any tap.
        assertEquals(listOf(true), shown)

        activity.findViewById<TextView>(R.id.gravity_top).performClick()
        activity.findViewById<ImageView>(R.id.text_size_big).performClick()
        activity.findViewById<ImageView>(R.id.text_size_big).performClick()
        assertEquals("已经是最大字号了", ShadowToast.getTextOfLatestToast())
        activity.findViewById<SwitcherX>(R.id.enable_switcher).performClick()

        // Three reports for four taps: the second enlarge only toasts and sends nothing.
        assertEquals(3, sent.size)
        assertEquals(SubtitleTextGravity.Top, sent[0].subtitleTextGravity)
        assertEquals(SubtitleTextSize.Big3, sent[1].subtitleTextSize)
        assertFalse(sent[2].subtitleEnable)
        // The passed setting is left as built, so the window edits its own copy.
        assertEquals(SubtitleSetting(subtitleTextSize = SubtitleTextSize.Big2), original)

        // The popup is the decor view's last child, and dismissing it must report visible false.
        val decor = activity.window.decorView as ViewGroup
        (decor.getChildAt(decor.childCount - 1) as BasePopupView).dismiss()
        assertEquals(listOf(true, false), shown)
    }

    @Test
    fun noSettingOpensNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no setting the window shows nothing and only toasts.
        SettingSubtitleWindow.show(activity, null, null, null)
        assertEquals("无法获取字幕设置", ShadowToast.getTextOfLatestToast())
    }
}
