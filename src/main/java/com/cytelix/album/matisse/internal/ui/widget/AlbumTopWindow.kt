/*
 * Shows the album list as a shadowed drop-down popup below an anchor view and reports which album
 * the user taps. showWindow builds a window, keeps it and its listener in companion fields, and
 * hands the window to XPopup. When the popup is created, onCreate fills a vertical RecyclerView
 * with an AlbumsRvAdapter and sets the list's height. A tap calls the listener and dismisses the
 * window. doAfterDismiss then clears the companion references, but only if no newer window has
 * replaced this one.
 */
package com.cytelix.album.matisse.internal.ui.widget

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.lxj.xpopup.impl.PartShadowPopupView
import com.cytelix.album.R
import com.cytelix.album.matisse.internal.entity.Album
import com.cytelix.album.matisse.internal.ui.adapter.AlbumsRvAdapter
import com.cytelix.album.util.dp

class AlbumTopWindow(
    context: Context, private val albums: MutableList<Album>,
    private val onAlbumSelectedListener: OnAlbumSelectedListener,
    private val selectedPosition: Int
) :
    PartShadowPopupView(context) {

    /**
     * A height in dp, not pixels, which onCreate converts. showWindow always overwrites the 400
     * default through setHeight.
     */
    private var mWindowHeight = 400

    companion object {
        interface OnAlbumSelectedListener {
            fun onAlbumItemSelected(album: Album, position: Int)
            /**
             * Has an empty default body, so an implementer only has to handle selection.
             */
            fun onDismiss() {}
        }

        /**
         * The most recently shown window. A new showWindow call replaces it without dismissing the
         * earlier one.
         */
        private var sAlbumTopWindow: AlbumTopWindow? = null
        private var sListener: OnAlbumSelectedListener? = null

        val window: AlbumTopWindow?
            get() = sAlbumTopWindow

        /**
         * Does nothing when no window is being tracked.
         */
        fun dismiss() {
            sAlbumTopWindow?.let {
                it.dismiss()
                sAlbumTopWindow = null
            }
        }

        @JvmStatic
        fun showWindow(
            context: Context, anchorView: View, albums: MutableList<Album>,
            onAlbumSelectedListener: OnAlbumSelectedListener, selectedPosition: Int, height: Int
        ) {
            sAlbumTopWindow = AlbumTopWindow(context, albums, onAlbumSelectedListener, selectedPosition)
            // onCreate reads mWindowHeight, so the height has to be set before the popup is shown
            // and its content is created.
            sAlbumTopWindow!!.setHeight(height)
            sListener = onAlbumSelectedListener
            XPopup.Builder(context)
                .hasShadowBg(true)
                .popupPosition(PopupPosition.Bottom)
                .atView(anchorView)
                .asCustom(sAlbumTopWindow)
                .show()
        }
    }

    /**
     * Uses the listener from the latest showWindow call, not the constructor argument. However the
     * popup closed, the companion then lets go of it and the listener, unless a newer one is shown.
     */
    override fun doAfterDismiss() {
        super.doAfterDismiss()
        // Runs for every dismiss, including the one that follows picking an album.
        sListener?.onDismiss()
        if (sAlbumTopWindow == null || sAlbumTopWindow === this) {
            sAlbumTopWindow = null
            sListener = null
        }
    }

    private fun setHeight(height: Int) {
        mWindowHeight = height
    }

    override fun onCreate() {
        super.onCreate()
        // Passing selectedPosition makes the row of the current album show its marker.
        val adapter = AlbumsRvAdapter(R.layout.album_list_item, albums, context, selectedPosition)
        findViewById<RecyclerView>(R.id.album_recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.album_recycler_view).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val params = findViewById<RecyclerView>(R.id.album_recycler_view).layoutParams
        // For example, a height of 300 becomes 300 dp in pixels at the system display density, so
        // the list keeps the same physical size on different screens.
        params.height = mWindowHeight.dp
        findViewById<RecyclerView>(R.id.album_recycler_view).layoutParams = params
        adapter.setOnItemClickListener { _, _, position ->
            val album = adapter.data[position]
            onAlbumSelectedListener.onAlbumItemSelected(album, position)
            // Its own dismiss, not the companion's; doAfterDismiss then clears the companion.
            dismiss()
        }
    }


    /**
     * The popup inflates this layout, so it must contain album_recycler_view, which onCreate looks
     * up.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.layout_window_album
    }
}
