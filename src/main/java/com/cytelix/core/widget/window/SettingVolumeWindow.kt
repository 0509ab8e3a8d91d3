/*
 * A bottom popup with two seek bars, background music volume and video volume, each beside a
 * percent label. The companion show opens it only for a non-null setting and otherwise only shows
 * a toast. The given setting just fills the bars in onCreate; dragging updates the labels alone,
 * and sideOperationListener receives a new VolumeSetting built from both bars' progress once, on
 * dismiss. windowVisibleListener hears true before show and false on dismiss.
 */
package com.cytelix.core.widget.window

import android.content.Context
import android.widget.SeekBar
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.cytelix.core.R
import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.widget.SideOperationView
import com.cytelix.core.widget.adapter.OnSeekBarChangeListenerAdapter
import com.cytelix.module_base.util.ToastUtil

/**
 * volumeSetting is used only to seed the seek bars and labels.
 */
class SettingVolumeWindow(
    context: Context,
    private val volumeSetting: VolumeSetting,
    private val sideOperationListener: SideOperationView.SideOperationListener?,
    private val windowVisibleListener: WindowVisibleListener?
) : BottomPopupView(context) {

    companion object {
        fun show(
            context: Context,
            volumeSetting: VolumeSetting?,
            sideOperationListener: SideOperationView.SideOperationListener?,
            windowVisibleListener: WindowVisibleListener?,
        ) {
            volumeSetting?.let {
                XPopup.Builder(context).moveUpToKeyboard(false)
                    .hasShadowBg(false)
                    .enableDrag(false)
                    .dismissOnTouchOutside(true)
                    .dismissOnBackPressed(true)
                    .asCustom(
                        SettingVolumeWindow(
                            context,
                            volumeSetting,
                            sideOperationListener,
                            windowVisibleListener
                        )
                    )
                    .show()
            }?: ToastUtil.showToast("无法获取声音设置")
        }
    }

    /**
     * Visibility is reported first, then the volumes; they are read from the seek bars at dismiss
     * time, not from volumeSetting, which this class never writes.
     */
    override fun onDismiss() {
        super.onDismiss()
        windowVisibleListener?.onWindowVisibleChange(false)
        sideOperationListener?.onVolumeSettingListener(
            VolumeSetting(
                videoVolumeWithoutRecord = findViewById<SeekBar>(R.id.video_volume_without_record_seek_bar).progress,
                backgroundMusicVolume =  findViewById<SeekBar>(R.id.music_volume_setting_seek_bar).progress
            )
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Bars and labels are filled before the change listeners are attached, so each label is
        // set here directly.
        findViewById<SeekBar>(R.id.music_volume_setting_seek_bar).progress = volumeSetting.backgroundMusicVolume
        findViewById<TextView>(R.id.music_volume_progress_text).text =
            "${volumeSetting.backgroundMusicVolume}%"
        findViewById<SeekBar>(R.id.video_volume_without_record_seek_bar).progress = volumeSetting.videoVolumeWithoutRecord
        findViewById<TextView>(R.id.video_volume_without_record_progress_text).text =
            "${volumeSetting.videoVolumeWithoutRecord}%"
        // Updates only the label while dragging; nothing reaches sideOperationListener until
        // dismiss.
        findViewById<SeekBar>(R.id.music_volume_setting_seek_bar).setOnSeekBarChangeListener(object : OnSeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                findViewById<TextView>(R.id.music_volume_progress_text).text = "$progress%"
            }
        })
        findViewById<SeekBar>(R.id.video_volume_without_record_seek_bar).setOnSeekBarChangeListener(object : OnSeekBarChangeListenerAdapter() {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                findViewById<TextView>(R.id.video_volume_without_record_progress_text).text = "$progress%"
            }
        })
    }

    /**
     * Reports visible before super.show runs, the same order as the subtitle popup.
     */
    override fun show(): BasePopupView {
        windowVisibleListener?.onWindowVisibleChange(true)
        return super.show()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_setting_volume
    }
}
