/*
 * Displays the voice speakers of one category as a four-column grid and forwards taps to a host
 * listener. The fragment stores no selection of its own. Each item bind asks voiceListener for the
 * selected speaker, compares voiceFlag values, and styles that item. The host calls
 * updateListStatus or updateVoiceSpeakerStatusView when a preview status changes. The adapter then
 * shows a loading spinner or a wave animation on the selected item, depending on its
 * PreviewStatus.
 */
package com.cytelix.core.widget.window.tts

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.core.R
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.VoiceSpeaker
import com.cytelix.core.util.justVibrate
import com.cytelix.core.widget.tts.VoiceLoadingView
import com.cytelix.core.widget.tts.VoiceWaveView
import com.cytelix.module_base.base.BaseFragment
import com.cytelix.module_base.imageloader.ImageLoader

import android.widget.ImageView

class VoiceSpeakerFragment : BaseFragment() {

    /**
     * Starts with an empty list, which is replaced when the getVoice callback delivers the
     * category's speakers.
     */
    private val adapter: Adapter =
        Adapter(R.layout.layout_item_voice_speaker, ArrayList<VoiceSpeaker>())

    /**
     * If this is left null, no item is highlighted, and a tap only vibrates and redraws the grid.
     */
    var voiceListener: VoiceListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.voice_speaker_recycler_view)
            .adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.voice_speaker_recycler_view)
            .layoutManager = GridLayoutManager(context, 4)

        // A missing cateId defaults to 0; with no arguments at all nothing is loaded and the grid
        // stays empty.
        arguments?.let {
            val cateId = it.getInt("cateId", 0)
            SettingTtsView.getVoice(cateId) { list ->
                adapter.setNewInstance(list)
            }
        }
        // The whole list is redrawn because both the previously selected and the newly selected
        // items change appearance.
        adapter.setOnItemClickListener { _, _, position ->
            context?.justVibrate(30L)
            voiceListener?.onClickVoiceSpeaker(adapter.data[position])
            adapter.notifyDataSetChanged()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_voice_speaker

    fun updateListStatus() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns early if the view does not exist yet. Rows are matched by voiceFlag, not by
     * identity, so every row carrying the same flag is rebound, e.g. rows 2 and 5 if both match.
     */
    fun updateVoiceSpeakerStatusView(voiceSpeaker: VoiceSpeaker) {
        if (!hasViewCreated()) {
            return
        }
        adapter.data.forEachIndexed { index, item ->
            if (item.voiceFlag == voiceSpeaker.voiceFlag) {
                adapter.notifyItemChanged(index)
            }
        }
    }

    inner class Adapter(layoutResId: Int, data: MutableList<VoiceSpeaker>?) :
        BaseQuickAdapter<VoiceSpeaker, BaseViewHolder>(layoutResId, data) {

        /**
         * Holders are recycled, so every state-dependent view is reset to hidden and stopped
         * first, then only what the selection and status call for is turned back on.
         */
        override fun convert(holder: BaseViewHolder, item: VoiceSpeaker) {
            val voiceSpeakerAvatar = holder.getView<ImageView>(R.id.voice_speaker_avatar)
            ImageLoader.getInstance()
                .displayCircleImage(item.avatarUrl, voiceSpeakerAvatar)
            holder.setText(R.id.voice_speaker_name, item.name)

            val isSelected =
                item.voiceFlag == voiceListener?.selectedVoiceSpeaker()?.voiceFlag
            holder.getView<TextView>(R.id.voice_speaker_name)
                .paint
                .isFakeBoldText = isSelected
            val voiceWaveView = holder.getView<VoiceWaveView>(R.id.voice_wave_view)
            voiceWaveView.visibility = View.GONE
            voiceWaveView.stop()
            val voiceLoadingView = holder.getView<VoiceLoadingView>(R.id.voice_loading_view)
            voiceLoadingView.visibility = View.GONE
            voiceLoadingView.stopLoading()
            holder.setGone(R.id.selected_mask, true)
            if (isSelected) {
                // Only the selected item shows an indicator and removes the mask; any status other
                // than Loading or Playing leaves both indicators hidden.
                if (item.status == PreviewStatus.Loading) {
                    voiceLoadingView.visibility = View.VISIBLE
                    voiceLoadingView.startLoading()

                    holder.setGone(R.id.selected_mask, false)
                } else if (item.status == PreviewStatus.Playing) {
                    voiceWaveView.visibility = View.VISIBLE

                    // Bars are added only when the list is empty, since a reused wave view keeps
                    // its bars and adding them on every bind would stack duplicates.
                    if (voiceWaveView.getBodyWaveList().isEmpty()) {
                        voiceWaveView.addBody(10)
                        voiceWaveView.addBody(20)
                        voiceWaveView.addBody(40)
                        voiceWaveView.addBody(20)
                        voiceWaveView.addBody(10)
                    }

                    voiceWaveView.start()

                    holder.setGone(R.id.selected_mask, false)
                }
            }
            // The border and name colour follow the selection alone, whatever the preview status.
            holder.setGone(R.id.selected_border, !isSelected)
            holder.setTextColorRes(
                R.id.voice_speaker_name,
                if (isSelected) R.color.main_color else R.color.white
            )
        }
    }
}
