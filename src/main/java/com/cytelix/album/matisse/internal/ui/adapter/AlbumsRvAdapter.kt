/*
 * Binds each Album into a list row: its display name, its count in parentheses, a selection
 * marker, and a square cover image loaded through Glide. Only the row whose adapter position
 * equals the position given at construction shows the marker.
 */
package com.cytelix.album.matisse.internal.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.album.R
import com.cytelix.album.matisse.internal.entity.Album

class AlbumsRvAdapter(
    layoutResId: Int,
    data: MutableList<Album>,
    context: Context,
    private var mSelectedPosition: Int
) : BaseQuickAdapter<Album, BaseViewHolder>(layoutResId, data) {

    private var mPlaceholder: Drawable? = null

    override fun convert(holder: BaseViewHolder, item: Album) {
        holder.setText(R.id.album_name_text, item.getDisplayName(context))
        holder.setText(R.id.album_count_text, "(${item.count})")
        val position = holder.adapterPosition
        // setGone hides the marker on every row but the selected one, and no code here changes
        // mSelectedPosition after construction.
        holder.setGone(R.id.album_selected_image, position != mSelectedPosition)

        // The cover is cropped to a media_grid_size square, so every row's thumbnail has the same
        // size whatever the source image's shape.
        val size = context.resources.getDimensionPixelSize(R.dimen.media_grid_size)
        Glide.with(context)  //配置上下文
            .load(item.coverUri)      //设置图片路径
            .asBitmap()
            .centerCrop()
            .override(size, size)
            .into(holder.getView<ImageView>(R.id.album_cover))
    }
}
