/*
 * Binds each MusicBean row with a circular cover, the name, and selection styling, where selection
 * is decided by matching musicFlag against the bean from musicListener. Every bind first stops and
 * hides the wave and loading animations, because holders are reused across rows. It then restarts
 * only the animation that matches the selected item's preview status. isSearchList decides whether
 * the selected row shows a confirm button. Both fields are read only while binding, so a change
 * shows on rows when they are next bound.
 */
package com.cytelix.core.widget.window.music

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.widget.tts.VoiceLoadingView
import com.cytelix.core.widget.tts.VoiceWaveView
import com.cytelix.module_base.imageloader.ImageLoader

/**
 * Description : 音乐列表适配器
 */
class MusicListAdapter(
    layoutResId: Int = R.layout.layout_item_music,
    data: MutableList<MusicBean> = mutableListOf()
) : BaseQuickAdapter<MusicBean, BaseViewHolder>(
    layoutResId, data
) {

    override fun convert(holder: BaseViewHolder, item: MusicBean) {

        val musicAvatar = holder.getView<ImageView>(R.id.music_avatar)
        ImageLoader.getInstance().displayCircleImage(item.coverUrl, musicAvatar, R.mipmap.music_cover_default)

        holder.setText(R.id.music_name_text, item.musicName)

        // 根据选中id来设置选中状态
        val isSelectedItem = item.musicFlag == musicListener?.selectedMusicBean()?.musicFlag
        // With no listener the right side is null, so an item counts as selected only if its
        // musicFlag is also null.
        holder.getView<TextView>(R.id.music_name_text).paint.isFakeBoldText = isSelectedItem
        holder.setTextColorRes(
            R.id.music_name_text,
            if (isSelectedItem) R.color.main_color else R.color.white
        )
        holder.setGone(R.id.selected_border, !isSelectedItem)
        holder.setGone(R.id.right_container, !isSelectedItem)

        val musicWaveView = holder.getView<VoiceWaveView>(R.id.music_wave_view)
        musicWaveView.visibility = View.GONE
        musicWaveView.stop()

        val musicLoadingView = holder.getView<VoiceLoadingView>(R.id.music_loading_view)
        musicLoadingView.visibility = View.GONE
        musicLoadingView.stopLoading()

        // This hides the button for unselected rows; for the selected row, the branch below sets
        // it again from isSearchList alone.
        holder.setGone(R.id.confirm_button, !isSearchList || !isSelectedItem)

        if (isSelectedItem) {
            holder.setGone(R.id.confirm_button, !isSearchList)
            // 默认不显示试听中的暂停图
            holder.setGone(R.id.selected_mask, item.status == PreviewStatus.Normal)
            // The mask shows for any status other than Normal. Loading adds the spinner, Playing
            // adds the bars, and any other status adds neither.
            if (item.status == PreviewStatus.Loading) {
                musicLoadingView.visibility = View.VISIBLE
                musicLoadingView.startLoading()
            } else if (item.status == PreviewStatus.Playing) {
                musicWaveView.visibility = View.VISIBLE
                // Bars are added only once per view, so a reused view keeps its five bars and a
                // rebind only restarts them.
                if (musicWaveView.bodyWaveList.size == 0) {
                    musicWaveView.addBody(10)
                    musicWaveView.addBody(20)
                    musicWaveView.addBody(40)
                    musicWaveView.addBody(20)
                    musicWaveView.addBody(10)
                }
                musicWaveView.start()
            }
        } else {
            holder.setGone(R.id.selected_mask, true)
        }
    }


    var musicListener: MusicListListener? = null
    var isSearchList: Boolean = false
}
