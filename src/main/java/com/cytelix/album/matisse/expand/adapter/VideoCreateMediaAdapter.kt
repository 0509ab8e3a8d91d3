/*
 * Binds each media entry to a grid cell: a thumbnail, a formatted duration shown only for videos,
 * and a corner badge with the entry's selection number. A full bind loads the thumbnail through
 * GlideEngine at the grid-cell pixel size. A bind that arrives with payloads redraws only the
 * badge. The badge reads the number from MediaSelectionSpec on every bind, so it reflects the
 * selection at bind time.
 */
package com.cytelix.album.matisse.expand.adapter

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.album.R
import com.cytelix.album.matisse.engine.impl.GlideEngine
import com.cytelix.album.matisse.expand.MediaSelectionSpec
import com.cytelix.album.matisse.expand.bean.AlbumMediaItem
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import java.io.File

/**
 * 相册网格：缩略图、视频时长，右上角的选择角标显示选中序号
 */
class VideoCreateMediaAdapter(private val mContext: Context, data: MutableList<MediaItemEntity>) :
    BaseQuickAdapter<MediaItemEntity, BaseViewHolder>(R.layout.item_video_create_media, data) {

    private val mImageEngine = GlideEngine()

    override fun convert(holder: BaseViewHolder, item: MediaItemEntity) {
        val size = mContext.resources.getDimensionPixelSize(R.dimen.media_grid_size)
        // Library items load from their content uri. Other entries, and library items whose uri is
        // null, fall back to a file uri built from the path.
        val uri = (item as? AlbumMediaItem)?.uri ?: Uri.fromFile(File(item.path))
        mImageEngine.loadThumbnail(mContext, size, null, holder.getView<ImageView>(R.id.video_create_media_image), uri)
        holder.setGone(R.id.video_create_media_duration, !item.isVideo)
        if (item.isVideo) {
            // duration is in milliseconds while formatElapsedTime takes seconds. Integer division
            // drops the remainder, so 61500 ms becomes 61 seconds, shown as 01:01.
            holder.setText(R.id.video_create_media_duration, DateUtils.formatElapsedTime(item.duration / 1000))
        }
        updateCheckNum(holder, item)
    }

    // MediaSelectionSpec 以 payload 刷新选中序号，只更新角标
    override fun convert(holder: BaseViewHolder, item: MediaItemEntity, payloads: List<Any>) {
        // The payload contents are not inspected. Any payload bind refreshes the badge only and
        // leaves the thumbnail and duration as they were.
        updateCheckNum(holder, item)
    }

    private fun updateCheckNum(holder: BaseViewHolder, item: MediaItemEntity) {
        val num = MediaSelectionSpec.checkedNumOf(item)
        val countText = holder.getView<TextView>(R.id.video_create_media_count_text)
        // A number above zero means the item is selected at that position, so the numbered
        // background and the digit are shown. Otherwise the plain background is shown with empty
        // text.
        countText.setBackgroundResource(if (num > 0) R.drawable.video_create_media_select_num else R.drawable.video_create_media_select)
        countText.text = if (num > 0) num.toString() else ""
    }
}
