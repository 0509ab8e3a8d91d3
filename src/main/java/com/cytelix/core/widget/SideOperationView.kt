/*
 * Side panel with three setting entries (volume, subtitle and TTS) that shows its state from an
 * EditSettings and opens setting windows when an entry is tapped. Assigning editSettings refreshes
 * the subtitle icon and the TTS avatar. Each tap reads editSettings and both listeners at that
 * moment and passes them to the matching window. Because of this, editSettings and
 * setSideOperationListener can be set at any time after construction; until then the windows
 * receive nulls. The TTS entry opens no window here and only forwards the tap to the listener
 * while a network is connected.
 */
package com.cytelix.core.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.VolumeSetting
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.widget.window.SettingSubtitleWindow
import com.cytelix.core.widget.window.SettingVolumeWindow
import com.cytelix.core.widget.window.WindowVisibleListener
import com.cytelix.module_base.imageloader.ImageLoader
import com.cytelix.module_base.util.NetworkUtil
import com.cytelix.module_base.util.ToastUtil

class SideOperationView : FrameLayout {

    /**
     * The icons are updated before the field is stored. A null settings object or a null
     * subtitleSetting shows the subtitle icon as on, and a missing speaker shows the default TTS
     * image. Changing fields inside the stored object later does not redraw the icons; assign
     * editSettings again to refresh them.
     */
    var editSettings: EditSettings? = null
        set(value) {
            setSubTitleEnable(value?.subtitleSetting?.subtitleEnable ?: true)
            setTtsSpeaker(value?.ttsSetting?.voiceSpeaker)
            field = value
        }

    /**
     * Both listeners are handed to the windows unchanged and stay null until
     * setSideOperationListener sets them together.
     */
    private var sideOperationListener: SideOperationListener? = null
    private var windowVisibleListener: WindowVisibleListener? = null

    /**
     * The volume and subtitle callbacks are only passed on to the windows and are never called in
     * this view; onTtsSettingClick is the only one called here.
     */
    interface SideOperationListener {
        fun onVolumeSettingListener(volumeSetting: VolumeSetting)
        fun onSubtitleSettingListener(subtitleSetting: SubtitleSetting)
        fun onTtsSettingClick()
    }

    /**
     * All three constructors repeat the same inflation and click wiring, so a change to one must
     * be copied to the other two. The layout must provide setting_voice, setting_subtitle and
     * setting_tts as LinearLayouts, or findViewById fails at construction.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(this.context).inflate(R.layout.side_operation_view, this, true)
        // The window gets whatever volumeSetting is stored at tap time, which is null before
        // editSettings is assigned.
        findViewById<LinearLayout>(R.id.setting_voice).setOnClickListener {
            SettingVolumeWindow.show(context, editSettings?.volumeSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_subtitle).setOnClickListener {
            Log.e("subtitleEnable", "${editSettings?.subtitleSetting?.subtitleEnable}")
            SettingSubtitleWindow.show(context, editSettings?.subtitleSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_tts).setOnClickListener {
            if (NetworkUtil.isConnected(context)) {
                sideOperationListener?.onTtsSettingClick()
            } else {
                ToastUtil.showToast(context.getString(R.string.error_network))
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.side_operation_view, this, true)
        findViewById<LinearLayout>(R.id.setting_voice).setOnClickListener {
            SettingVolumeWindow.show(context, editSettings?.volumeSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_subtitle).setOnClickListener {
            Log.e("subtitleEnable", "${editSettings?.subtitleSetting?.subtitleEnable}")
            SettingSubtitleWindow.show(context, editSettings?.subtitleSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_tts).setOnClickListener {
            if (NetworkUtil.isConnected(context)) {
                sideOperationListener?.onTtsSettingClick()
            } else {
                ToastUtil.showToast(context.getString(R.string.error_network))
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(this.context).inflate(R.layout.side_operation_view, this, true)
        findViewById<LinearLayout>(R.id.setting_voice).setOnClickListener {
            SettingVolumeWindow.show(context, editSettings?.volumeSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_subtitle).setOnClickListener {
            Log.e("subtitleEnable", "${editSettings?.subtitleSetting?.subtitleEnable}")
            SettingSubtitleWindow.show(context, editSettings?.subtitleSetting, sideOperationListener, windowVisibleListener)
        }
        findViewById<LinearLayout>(R.id.setting_tts).setOnClickListener {
            if (NetworkUtil.isConnected(context)) {
                sideOperationListener?.onTtsSettingClick()
            } else {
                ToastUtil.showToast(context.getString(R.string.error_network))
            }
        }
    }

    fun setSideOperationListener(sideOperationListener: SideOperationListener, windowVisibleListener: WindowVisibleListener) {
        this.sideOperationListener = sideOperationListener
        this.windowVisibleListener = windowVisibleListener
    }

    /**
     * Only the image is swapped; the subtitle setting itself is left unchanged, so callers must
     * keep the two in sync, as the editSettings setter does.
     */
    fun setSubTitleEnable(enable: Boolean) {
        findViewById<ImageView>(R.id.setting_subtitle_image)
            .setImageResource(
                if (enable)
                    R.mipmap.setting_subtitle_on
                else
                    R.mipmap.setting_subtitle_off
            )
    }

    /**
     * A speaker replaces the entrance image with its avatar, drawn as a circle, and null restores
     * the bundled image, so clearing the speaker resets the icon.
     */
    fun setTtsSpeaker(voiceSpeaker: VoiceSpeaker?) {
        if (voiceSpeaker == null) {
            findViewById<ImageView>(R.id.tts_entrance_image).setImageResource(R.mipmap.tts_entrance)
        } else {
            ImageLoader.getInstance().displayCircleImage(voiceSpeaker.avatarUrl, findViewById<ImageView>(R.id.tts_entrance_image))
        }
    }

}
