/*
 * A bottom popup for editing subtitle settings: text style, vertical position, on/off and text
 * size. The companion show builds and shows it only when a setting is given, and otherwise only
 * shows a toast. onCreate wires every control to the subtitleSetting held by the window, and each
 * change writes that object and then passes it whole to sideOperationListener, so the caller sees
 * edits as they happen rather than on close. windowVisibleListener hears true before the popup is
 * shown and false after it is dismissed.
 */
package com.cytelix.core.widget.window

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bitvale.switcher.SwitcherX
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.cytelix.core.R
import com.cytelix.core.bean.SubtitleSetting
import com.cytelix.core.bean.SubtitleTextGravity
import com.cytelix.core.bean.SubtitleTextSize
import com.cytelix.core.bean.SubtitleTextStyle
import com.cytelix.core.util.justVibrate
import com.cytelix.core.widget.SideOperationView
import com.cytelix.module.http.bean.BizTypeAndObjectType
import com.cytelix.module.http.bean.bizTypeAndObjectTypeReport
import com.cytelix.module_base.util.ToastUtil

/**
 * Created through show in the companion; the subtitleSetting parameter is read only once, to make
 * the property below.
 */
class SettingSubtitleWindow (
    context: Context,
    subtitleSetting: SubtitleSetting,
    private val sideOperationListener: SideOperationView.SideOperationListener?,
    private val windowVisibleListener: WindowVisibleListener?
) : BottomPopupView(context) {


    companion object {
        fun show(
            context: Context,
            subtitleSetting: SubtitleSetting?,
            sideOperationListener: SideOperationView.SideOperationListener?,
            windowVisibleListener: WindowVisibleListener?,
        ) {
            // With a null setting no popup is built and only the toast appears.
            subtitleSetting?.let {
                XPopup.Builder(context).moveUpToKeyboard(false)
                    .hasShadowBg(false)
                    .enableDrag(false)
                    .dismissOnTouchOutside(true)
                    .dismissOnBackPressed(true)
                    .asCustom(
                        SettingSubtitleWindow(
                            context,
                            subtitleSetting,
                            sideOperationListener,
                            windowVisibleListener
                        )
                    )
                    .show()
            }?: ToastUtil.showToast("无法获取字幕设置")
        }
    }

    /**
     * Edits are written to the object returned by copy(), and that same object is sent to the
     * listener on every change.
     */
    private var subtitleSetting = subtitleSetting.copy()
    /**
     * Sorted ascending by textSize in onCreate; the size buttons rely on that order to step to the
     * neighbouring size.
     */
    private var availableTextSizes = SubtitleTextSize.values()

    override fun onCreate() {
        super.onCreate()

        // The sort must happen before the size buttons are used: with sizes of textSize 14, 16 and
        // 18 and 16 selected, findLast below picks 14 and firstOrNull picks 18, the nearest size
        // each way.
        if(availableTextSizes.size>1) {
            availableTextSizes.sortBy {
                it.textSize
            }
        }

        val adapter = TextStyleAdapter(data = SubtitleTextStyle.values().toMutableList())
        findViewById<RecyclerView>(R.id.style_recycler_view).adapter = adapter
        // The span count equals the number of styles, so all styles sit in one row.
        findViewById<RecyclerView>(R.id.style_recycler_view).layoutManager = GridLayoutManager(context, SubtitleTextStyle.values().size)

        // convert reads subtitleSetting to mark the selected style, so the whole list is redrawn
        // after the new style is stored.
        adapter.setOnItemClickListener { _, _, position ->
            subtitleSetting.subtitleTextStyle = adapter.data[position]
            notifySubtitleSettingChanged()
            justVibrate(context)
            adapter.notifyDataSetChanged()
        }

        // With notify false this only paints the stored gravity as selected; it neither vibrates,
        // writes nor reports.
        setGravity(subtitleSetting.subtitleTextGravity, false)


        // the switcher is "checked" when subtitles are disabled
        findViewById<SwitcherX>(R.id.enable_switcher).setChecked(!subtitleSetting.subtitleEnable)
        // Returns early when the requested state matches the stored one, so vibration, the report
        // and the listener call happen only on a real change. The report's isSubtitlesClose is
        // true when subtitles are being turned off.
        findViewById<SwitcherX>(R.id.enable_switcher).setOnCheckedChangeListener {
            val enable = !it
            if(subtitleSetting.subtitleEnable==enable) return@setOnCheckedChangeListener
            justVibrate(context)
            subtitleSetting.subtitleEnable = enable
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    businessType = "captionsButton",
                    objectType = "buttonClick"
                ),pageSource = "speekPage", extParams = mapOf("isSubtitlesClose" to !enable)
            )
            notifySubtitleSettingChanged()
        }


        // Each tap vibrates, stores the gravity and notifies, even when that gravity is already
        // selected, then repaints all three options.
        findViewById<TextView>(R.id.gravity_bottom).setOnClickListener { setGravity(SubtitleTextGravity.Bottom) }
        findViewById<TextView>(R.id.gravity_center).setOnClickListener { setGravity(SubtitleTextGravity.Center) }
        findViewById<TextView>(R.id.gravity_top).setOnClickListener { setGravity(SubtitleTextGravity.Top) }

        // When a smaller size exists, findLast on the ascending array gives the largest size still
        // below the current one; otherwise only a toast appears and nothing changes.
        findViewById<ImageView>(R.id.text_size_small).setOnClickListener {
            if(isSmallTextSizeAvailable()) {
                justVibrate(context)
                availableTextSizes.findLast {
                    it.textSize < subtitleSetting.subtitleTextSize.textSize
                }?.let {
                    setTextSize(it)
                }
            } else {
                ToastUtil.showToast("已经是最小字号了")
            }
        }

        // Mirror of the small button: on the ascending array, firstOrNull gives the smallest size
        // above the current one.
        findViewById<ImageView>(R.id.text_size_big).setOnClickListener {
            if(isBigTextSizeAvailable()) {
                justVibrate(context)
                availableTextSizes.firstOrNull {
                    it.textSize > subtitleSetting.subtitleTextSize.textSize
                }?.let {
                    setTextSize(it)
                }
            } else {
                ToastUtil.showToast("已经是最大字号了")
            }
        }

        // Sets both size icons to their enabled or disabled images for the initial size;
        // setTextSize repeats this after every change.
        setTextSizeChangeAvailable()

    }


    /**
     * The listener is told before super.show runs.
     */
    override fun show(): BasePopupView {
        windowVisibleListener?.onWindowVisibleChange(true)
        return super.show()
    }

    /**
     * The listener hears false only after the popup's own dismiss handling.
     */
    override fun onDismiss() {
        super.onDismiss()
        windowVisibleListener?.onWindowVisibleChange(false)
    }

    private fun notifySubtitleSettingChanged() {
        sideOperationListener?.onSubtitleSettingListener(subtitleSetting)
    }

    /**
     * The comparison is strict, so a size with equal textSize does not count, and at the smallest
     * size this returns false.
     */
    private fun isSmallTextSizeAvailable(): Boolean {
        val selectedTextSize = subtitleSetting.subtitleTextSize
        return availableTextSizes.any { it.textSize < selectedTextSize.textSize }
    }

    private fun isBigTextSizeAvailable(): Boolean {
        val selectedTextSize = subtitleSetting.subtitleTextSize
        return availableTextSizes.any { it.textSize > selectedTextSize.textSize }
    }

    /**
     * Only the images change; the click listeners stay attached and use the two checks above to
     * refuse a step.
     */
    private fun setTextSizeChangeAvailable() {
        findViewById<ImageView>(R.id.text_size_small).setImageResource(if(isSmallTextSizeAvailable())
            R.mipmap.subtitle_text_size_small else R.mipmap.subtitle_text_size_small_unable)
        findViewById<ImageView>(R.id.text_size_big).setImageResource(if(isBigTextSizeAvailable())
            R.mipmap.subtitle_text_size_large else R.mipmap.subtitle_text_size_large_unable)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.window_setting_subtitle
    }

    /**
     * Stores the size, refreshes both icons against it, then reports; vibration is left to the
     * caller.
     */
    private fun setTextSize(subtitleTextSize: SubtitleTextSize) {
        subtitleSetting.subtitleTextSize = subtitleTextSize
        setTextSizeChangeAvailable()
        notifySubtitleSettingChanged()
    }

    /**
     * Colours and backgrounds of all three options are set on every call, so only the matching one
     * looks selected and the others are reset.
     */
    private fun setGravity(subsTextGravity: SubtitleTextGravity, notify: Boolean = true) {
        if(notify) {
            justVibrate(context)
            subtitleSetting.subtitleTextGravity = subsTextGravity
            notifySubtitleSettingChanged()
        }
        findViewById<TextView>(R.id.gravity_bottom).setTextColor(ContextCompat.getColor(context,
            if(subsTextGravity == SubtitleTextGravity.Bottom) R.color.main_color
            else R.color.white_60_alpha ))
        findViewById<TextView>(R.id.gravity_bottom).setBackgroundResource(
            if(subsTextGravity == SubtitleTextGravity.Bottom) R.drawable.subtitle_gravity_selected
                        else R.drawable.subtitle_gravity_normal)
        findViewById<TextView>(R.id.gravity_center).setTextColor(ContextCompat.getColor(context,
            if(subsTextGravity == SubtitleTextGravity.Center) R.color.main_color
            else R.color.white_60_alpha ))
        findViewById<TextView>(R.id.gravity_center).setBackgroundResource(
            if(subsTextGravity == SubtitleTextGravity.Center) R.drawable.subtitle_gravity_selected
            else R.drawable.subtitle_gravity_normal)
        findViewById<TextView>(R.id.gravity_top).setTextColor(ContextCompat.getColor(context,
            if(subsTextGravity == SubtitleTextGravity.Top) R.color.main_color
            else R.color.white_60_alpha ))
        findViewById<TextView>(R.id.gravity_top).setBackgroundResource(
            if(subsTextGravity == SubtitleTextGravity.Top) R.drawable.subtitle_gravity_selected
            else R.drawable.subtitle_gravity_normal)
    }



    /**
     * Inner class so convert can read subtitleSetting to mark the selected style.
     */
    private inner class TextStyleAdapter(
        layoutResId: Int = R.layout.layout_item_text_style,
        data: MutableList<SubtitleTextStyle>
    ) : BaseQuickAdapter<SubtitleTextStyle, BaseViewHolder>(layoutResId, data) {
        /**
         * Runs for each bound row; the selected background depends on subtitleSetting, which is
         * why the click handler calls notifyDataSetChanged.
         */
        override fun convert(holder: BaseViewHolder, item: SubtitleTextStyle) {
            holder.setImageResource(R.id.style_image, item.exampleRes)
            holder.setBackgroundResource(R.id.selected, if(item == subtitleSetting.subtitleTextStyle)
                R.drawable.subtitle_style_selected else R.drawable.subtitle_style_normal)
        }
    }
}
