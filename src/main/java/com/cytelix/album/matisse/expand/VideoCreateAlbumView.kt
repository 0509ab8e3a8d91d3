/*
 * Shows the media of one device album in a grid and lets the user filter it by all, video or image
 * using three tabs. When a page instance is set, the album collection loads the albums and
 * onAlbumLoad builds the album list. It then starts a media load for the selected album, and
 * onAlbumMediaLoad turns the cursor into entities. Those entities are stored unfiltered, and each
 * tab switch filters them again through getCurrentMediaTypeResult without querying again. A flag
 * set on album load or selection lets through only the first media cursor after each change.
 */
package com.cytelix.album.matisse.expand

import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.cytelix.album.R
import com.cytelix.album.matisse.expand.bean.AlbumMediaItem
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.album.matisse.internal.entity.Album
import com.cytelix.album.matisse.internal.entity.Item
import com.cytelix.album.matisse.internal.loader.AlbumMediaLoader
import com.cytelix.album.matisse.internal.model.AlbumCollection
import com.cytelix.album.matisse.internal.model.AlbumMediaCollection
import com.cytelix.album.matisse.internal.ui.widget.AlbumTopWindow

open class VideoCreateAlbumView : BaseVideoCreateView, AlbumCollection.AlbumCallbacks,
    AlbumTopWindow.Companion.OnAlbumSelectedListener, AlbumMediaCollection.AlbumMediaCallbacks {
    /**
     * Filled from the album cursor in onAlbumLoad, with ignored albums removed, and handed to
     * onAlbumDataChangeNotify.
     */
    val mAlbumList: MutableList<Album> = ArrayList()
    val mAlbumCollection: AlbumCollection = AlbumCollection()
    private val mAlbumMediaCollection: AlbumMediaCollection = AlbumMediaCollection()
    /**
     * Gate for onAlbumMediaLoad. It is set by updateAlbumChanged and onAlbumItemSelected and
     * cleared once a cursor has been applied, so later cursors for the same album are ignored
     * until the next change.
     */
    private var mAlbumMediaLoadByAlbumChanged = true
    /**
     * Holds one of the ALBUM_MEDIA_TYPE_* constants, and it decides both the tab styling and the
     * filter.
     */
    private var mAlbumMediaType = ALBUM_MEDIA_TYPE_ALL
    /**
     * Unfiltered items of the last accepted album load. Tab switches filter this list instead of
     * reloading.
     */
    private var mCurrentAlbumAllMedias: MutableList<MediaItemEntity> = mutableListOf()

    /**
     * Lets updateAlbumInfo patch the video album only once per view instance.
     */
    private var mLoadVideoAlbumInfo: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * updateSelectStatus runs before the listeners are attached, so the tabs match whatever type
     * is already stored.
     */
    override fun doInit() {
        updateSelectStatus()
        findViewById<TextView>(R.id.video_create_album_type_all).setOnClickListener {
            setCurrentAlbumMediaType(ALBUM_MEDIA_TYPE_ALL)
        }
        findViewById<TextView>(R.id.video_create_album_type_video).setOnClickListener {
            setCurrentAlbumMediaType(ALBUM_MEDIA_TYPE_VIDEO)
        }
        findViewById<TextView>(R.id.video_create_album_type_image).setOnClickListener {
            setCurrentAlbumMediaType(ALBUM_MEDIA_TYPE_IMAGE)
        }
    }

    /**
     * Only restyles the tabs and does not filter the shown list again. The new type takes effect
     * on the list at the next media load or the next tab switch.
     */
    fun setDefaultMediaType(defaultType: Int) {
        mAlbumMediaType = defaultType
        updateSelectStatus()
    }

    /**
     * Returns early when the type is unchanged, so tapping the active tab does nothing. Otherwise
     * it restyles the tabs and filters the cached media again.
     */
    private fun setCurrentAlbumMediaType(mediaType: Int, updateList: Boolean = true) {
        if (mAlbumMediaType == mediaType) {
            return
        }
        mAlbumMediaType = mediaType
        updateSelectStatus()
        setList(getCurrentMediaTypeResult())
    }


    /**
     * For each of the three tabs, the one matching mAlbumMediaType gets a visible indicator, white
     * text and fake bold. The other two get a hidden indicator (INVISIBLE, so layout space is
     * kept) and the unselected color.
     */
    private fun updateSelectStatus() {
        findViewById<View>(R.id.video_create_album_type_all_indicator).visibility =
            if (mAlbumMediaType == ALBUM_MEDIA_TYPE_ALL) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.video_create_album_type_all).setTextColor(
            ContextCompat.getColor(
                context,
                if (mAlbumMediaType == ALBUM_MEDIA_TYPE_ALL) R.color.white else R.color.music_point_album_type_un_select
            )
        )
        findViewById<TextView>(R.id.video_create_album_type_all).paint.isFakeBoldText =
            mAlbumMediaType == ALBUM_MEDIA_TYPE_ALL
        findViewById<View>(R.id.video_create_album_type_video_indicator).visibility =
            if (mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.video_create_album_type_video).setTextColor(
            ContextCompat.getColor(
                context,
                if (mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO) R.color.white else R.color.music_point_album_type_un_select
            )
        )
        findViewById<TextView>(R.id.video_create_album_type_video).paint.isFakeBoldText =
            mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO
        findViewById<View>(R.id.video_create_album_type_image_indicator).visibility =
            if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) View.VISIBLE else View.INVISIBLE
        findViewById<TextView>(R.id.video_create_album_type_image).setTextColor(
            ContextCompat.getColor(
                context,
                if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) R.color.white else R.color.music_point_album_type_un_select
            )
        )
        findViewById<TextView>(R.id.video_create_album_type_image).paint.isFakeBoldText =
            mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE
    }

    /**
     * An empty list swaps the grid for the empty container. In the ALL type the type tabs are
     * hidden too. For IMAGE or VIDEO the tabs stay and a button offers to switch to the other
     * type. A non-empty list shows the grid and tabs and hands the data to the adapter.
     */
    private fun setList(data: List<MediaItemEntity>) {
        if (data.isEmpty()) {
            findViewById<RecyclerView>(R.id.video_create_album_recycler_view).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.video_create_album_empty_container).visibility =
                View.VISIBLE
            if (mAlbumMediaType == ALBUM_MEDIA_TYPE_ALL) {
                findViewById<LinearLayout>(R.id.album_media_type_container).visibility = View.GONE
                findViewById<ImageView>(R.id.video_create_album_empty_icon).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.video_create_album_empty_text).text = "暂无内容"
            } else {//展示提示内容
                findViewById<TextView>(R.id.go_select).visibility = View.VISIBLE
                findViewById<TextView>(R.id.go_select).text =
                    if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) "去选视频" else "去选照片"
                findViewById<ImageView>(R.id.video_create_album_empty_icon).visibility =
                    View.VISIBLE
                if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) {
                    findViewById<LinearLayout>(R.id.album_media_type_container).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.video_create_album_empty_text).text = "此相册中没有照片"
                    findViewById<ImageView>(R.id.video_create_album_empty_icon).setImageDrawable(
                        context.getDrawable(com.cytelix.album.R.mipmap.stuck_point_image_empty)
                    )
                } else if (mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO) {
                    findViewById<LinearLayout>(R.id.album_media_type_container).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.video_create_album_empty_text).text = "此相册中没有视频"
                    findViewById<ImageView>(R.id.video_create_album_empty_icon).setImageDrawable(
                        context.getDrawable(com.cytelix.album.R.mipmap.stuck_point_video_empty)
                    )
                }

                // The listener is set again on every empty render and reads mAlbumMediaType when
                // tapped. From IMAGE it switches to VIDEO, and from VIDEO to IMAGE.
                findViewById<TextView>(R.id.go_select).setOnClickListener {
                    if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) {
                        setCurrentAlbumMediaType(ALBUM_MEDIA_TYPE_VIDEO)
                    } else if (mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO) {
                        setCurrentAlbumMediaType(ALBUM_MEDIA_TYPE_IMAGE)
                    }
                }
            }
        } else {
            findViewById<RecyclerView>(R.id.video_create_album_recycler_view).visibility =
                View.VISIBLE
            findViewById<LinearLayout>(R.id.video_create_album_empty_container).visibility =
                View.GONE
            findViewById<LinearLayout>(R.id.album_media_type_container).visibility =
                View.VISIBLE
            mVideoCreateMediaAdapter.setList(data)
            // The scroll is posted so it runs after the adapter's new data has been laid out,
            // which puts the grid back at the top for each new list.
            findViewById<RecyclerView>(R.id.video_create_album_recycler_view).post {
                findViewById<RecyclerView>(R.id.video_create_album_recycler_view).scrollToPosition(
                    0
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_video_create_album_view
    }

    override fun getRecyclerViewId(): Int {
        return R.id.video_create_album_recycler_view
    }

    /**
     * The base setup runs first, then the album collection is created and starts loading, which
     * later calls onAlbumLoad.
     */
    override fun setPageInstance(videoCreateActivity: FragmentActivity) {
        super.setPageInstance(videoCreateActivity)
        mAlbumCollection.onCreate(videoCreateActivity, this, true)
        mAlbumCollection.loadAlbums()
    }


    /**
     * The flag is set right away, before the posted work runs, so the media cursor that follows
     * the album selection will be accepted.
     */
    override fun onAlbumLoad(cursor: Cursor?) {
        updateAlbumChanged()
        Handler(Looper.getMainLooper()).post {
            // The list is cleared only when the cursor has at least one row. An empty cursor
            // leaves earlier entries in place. A null cursor throws inside the posted block.
            cursor!!.let {
                if (it.moveToFirst()) {
                    mAlbumList.clear()
                    do {
                        val album = Album.valueOf(it)
                        mAlbumList.add(album)
                    } while (it.moveToNext())
                }
            }
            run {
                val iterator = mAlbumList.iterator()
                while (iterator.hasNext()) {
                    val album = iterator.next()
                    if (Album.isIgnoreAlbum(album.getDisplayName(context))) {
                        // The id is registered as excluded before any album is selected below, so
                        // the media load started by this pass already leaves it out.
                        AlbumMediaLoader.addExcludeAlbumId(album.id)
                        iterator.remove()
                    }
                }
                if (mAlbumList.isEmpty()) {
                    findViewById<LinearLayout>(R.id.video_create_album_empty_container).visibility =
                        View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.video_create_album_empty_container).visibility =
                        View.GONE
                    val selection = mAlbumCollection.getCurrentSelection()
                    // The stored selection is used only if it is still inside the list after the
                    // ignored albums are removed. For example, with 3 albums left and a selection
                    // of 3, no media load starts.
                    if (selection in 0 until mAlbumList.size) {
                        onAlbumSelected(mAlbumList[selection])
                    }
                }
                onAlbumDataChangeNotify(mAlbumList)
            }

        }
    }

    /**
     * Empty hook that receives the filtered album list after each album load. It is called after
     * the media load for the selection has been started.
     */
    open fun onAlbumDataChangeNotify(mAlbumList: List<Album>) {

    }


    /**
     * Picking the album that is already selected is ignored. Otherwise the position is stored and
     * the gate is opened for the new album's media cursor.
     */
    override fun onAlbumItemSelected(album: Album, position: Int) {
        if (mAlbumCollection.getCurrentSelection() == position) {
            return
        }
        mAlbumCollection.setStateCurrentSelection(position)
        mAlbumMediaLoadByAlbumChanged = true
        onAlbumSelected(album)
    }

    override fun onAlbumReset() {
    }

    fun updateAlbumChanged() {
        mAlbumMediaLoadByAlbumChanged = true
    }

    private fun onAlbumSelected(targetAlbum: Album) {
        loadAlbumMedia(targetAlbum)
    }

    /**
     * The previous media collection is torn down before a new one is created, so only the newly
     * chosen album's loader calls back into this view.
     */
    private fun loadAlbumMedia(album: Album) {
        mAlbumMediaCollection.onDestroy()
        mAlbumMediaCollection.onCreate(mPageInstance, this)
        mAlbumMediaCollection.loadFromVideoCreate(album)
    }

    override fun onAlbumMediaLoad(cursor: Cursor) {
        if (!mAlbumMediaLoadByAlbumChanged) {
            return
        }
        // The callback runs later on a posted message, so the fields below change only after this
        // method has returned.
        getMediaDataByCursor(cursor) {
            mCurrentAlbumAllMedias = it
            val list = getCurrentMediaTypeResult()
            updateAlbumInfo(it)
            setList(list)
            if (list.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.video_create_album_recycler_view).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.video_create_album_empty_container).visibility =
                    View.GONE
            }
            mAlbumMediaLoadByAlbumChanged = false
        }
    }

    /**
     * Builds a new list on each call and leaves the cache untouched. With enableGif returning
     * false, ALL keeps everything except GIFs, IMAGE keeps plain images only, and VIDEO keeps
     * videos. For example, 2 images, 1 GIF and 3 videos give 5 in ALL, 2 in IMAGE and 3 in VIDEO.
     */
    private fun getCurrentMediaTypeResult(): List<MediaItemEntity> {
        val result = mutableListOf<MediaItemEntity>()
        val enableGif = enableGif()
        if (mAlbumMediaType == ALBUM_MEDIA_TYPE_ALL) {
            mCurrentAlbumAllMedias.forEach {
                if (it.isGif() && !enableGif()) {
                    return@forEach
                }
                result.add(it)
            }
           return result
        }
        mCurrentAlbumAllMedias.forEach {
            if (mAlbumMediaType == ALBUM_MEDIA_TYPE_IMAGE) {
                if (it.isImage() || (it.isGif() && enableGif)) {
                    result.add(it)
                }
            } else if (mAlbumMediaType == ALBUM_MEDIA_TYPE_VIDEO) {
                if (it.isVideo()) {
                    result.add(it)
                }
            }
        }
        return result
    }

    /**
     * Returns false, so every path in getCurrentMediaTypeResult leaves GIF items out.
     */
    private fun enableGif(): Boolean {
        return false
    }

    /**
     * Reads every row of the cursor into AlbumMediaItem entities and skips two cases. A video
     * whose duration is under 1000 is dropped. An image is dropped when its width or its height
     * exceeds 10000, so a 12000 by 800 image is left out.
     */
    private fun getMediaDataByCursor(
        cursor: Cursor,
        callback: ((list: MutableList<MediaItemEntity>) -> Unit)
    ) {
        val mediaList = mutableListOf<MediaItemEntity>()
        try {
            cursor.let {
                if (it.moveToFirst()) {
                    do {
                        val item = Item.valueOf(it)
                        //Video Item
                        if (item.isVideo() && item.duration < 1000) {
                            // Inside a do-while, continue goes on to the moveToNext condition, so
                            // the skipped row does not end the loop.
                            continue
                        } else if (item.isImage() && (item.width > 10000 || item.height > 10000)) {
                            continue
                        }
                        mediaList.add(AlbumMediaItem().apply {
                            width = item.width
                            height = item.height
                            uri = item.contentUri
                            duration = item.duration
                            fileSize = item.size
                            mimeType = item.mimeType
                        })
                    } while (it.moveToNext())
                }
            }
        } catch (e: Exception) {

        }

        // If reading fails part way, the rows collected so far are still delivered. The handler
        // posts on the calling thread's looper.
        Handler().post { callback.invoke(mediaList) }
    }

    /**
     * Gives the first album that reports isVideo a count equal to the number of video items in the
     * given list, and the first of those items as its cover. For example, a list of 2 images and 3
     * videos sets the count to 3. The list is whichever album's media arrived first.
     */
    private fun updateAlbumInfo(mediaList: List<MediaItemEntity>) {

        if (!mLoadVideoAlbumInfo) {
            mAlbumList.firstOrNull { it.isVideo() }?.let { videoAlbum ->
                var count = 0L
                mediaList.forEach {
                    if (it.isVideo()) {
                        count++
                    }
                }
                videoAlbum.setCount(count)
                (mediaList.firstOrNull { it.isVideo() } as AlbumMediaItem?)?.let { mediaItemEntity ->
                    videoAlbum.setCoverUri(mediaItemEntity.uri)
                }
            }
            mLoadVideoAlbumInfo = true
        }
    }


    override fun onSaveInstanceState(): Parcelable? {
        return super.onSaveInstanceState()
    }

    override fun onAlbumMediaReset() {

    }

    companion object {
        /**
         * These values are stored in mAlbumMediaType and are what callers pass to
         * setDefaultMediaType.
         */
        const val ALBUM_MEDIA_TYPE_ALL = 1
        const val ALBUM_MEDIA_TYPE_VIDEO = 2
        const val ALBUM_MEDIA_TYPE_IMAGE = 3
    }


}
