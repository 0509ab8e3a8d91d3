/*
 * Provides an abstract grid screen that lists media items in three columns and lets the user
 * either toggle an item's selection or open it full screen. Each constructor inflates the
 * subclass's layout, finds its RecyclerView, wires the adapter and click handlers, and only then
 * calls doInit, so the adapter already exists by the time doInit runs. Selection state lives in
 * MediaSelectionSpec, which the child-click handler changes and with which the adapter is
 * registered as an observer. Item clicks instead hand the entity to MediaDetailActivity.
 */
package com.cytelix.album.matisse.expand

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.album.R
import com.cytelix.album.matisse.expand.adapter.VideoCreateMediaAdapter
import com.cytelix.album.matisse.expand.bean.MediaItemEntity
import com.cytelix.album.matisse.internal.ui.widget.MediaGridInset
import java.io.File

/**
 * 视频创作基础界面
 */
abstract class BaseVideoCreateView : FrameLayout {

    var TAG: String? = this.javaClass.simpleName
    /**
     * Starts at construction time, so taps within 500 ms of the view being built are also dropped
     * by the item-click debounce.
     */
    var itemLastClickTime: Long = System.currentTimeMillis()

    /**
     * The same steps run in all three constructors, and getLayoutId and getRecyclerViewId are
     * called while the subclass is still being constructed, so they must not depend on subclass
     * property initializers.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this)
        val recyclerView: RecyclerView = findViewById(getRecyclerViewId())
        initRecyclerView(recyclerView)
        doInit()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this)
        val recyclerView: RecyclerView = findViewById(getRecyclerViewId())
        initRecyclerView(recyclerView)
        doInit()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this)
        val recyclerView: RecyclerView = findViewById(getRecyclerViewId())
        initRecyclerView(recyclerView)
        doInit()
    }

    abstract fun getLayoutId(): Int

    abstract fun getRecyclerViewId(): Int

    //构造函数后续初始化
    abstract fun doInit()

    /**
     * Only assigned through setPageInstance; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPageInstance: FragmentActivity //page实例

    //adapter
    lateinit var mVideoCreateMediaAdapter: VideoCreateMediaAdapter

    /**
     * 判断文件是否已存在
     *
     * @param file 文件
     * @return 文件是否已存在
     */
    private fun checkFileAvailable(file: File): Boolean {
        return file.exists()
    }

    private fun initRecyclerView(recyclerView: RecyclerView) {
        // Starts with an empty list, so the grid shows nothing until data is put into the adapter.
        mVideoCreateMediaAdapter = VideoCreateMediaAdapter(context, ArrayList());
        mVideoCreateMediaAdapter
            .addChildClickViewIds(R.id.video_create_media_count_container)
        mVideoCreateMediaAdapter
            .setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.video_create_media_count_container) {
                    handleSelectClick(position)
                }
            }

        mVideoCreateMediaAdapter
            .setOnItemClickListener { adapter, view, position ->
                if (System.currentTimeMillis() - itemLastClickTime > 500) {
                    handleItemClick(position)
                }
                itemLastClickTime = System.currentTimeMillis()
            }

        // Links the adapter to the shared selection state that handleSelectClick and
        // MediaDetailActivity change.
        MediaSelectionSpec.registerObserver(mVideoCreateMediaAdapter)
        recyclerView.adapter = mVideoCreateMediaAdapter;
        recyclerView.setHasFixedSize(true);

        val spanCount = 3;
        val layoutManager = GridLayoutManager(context, spanCount)
        val spacing = resources.getDimensionPixelSize(R.dimen.media_grid_spacing)
        recyclerView
            .addItemDecoration(MediaGridInset(spanCount, spacing, false))
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mVideoCreateMediaAdapter;
    }

    private fun handleSelectClick(position: Int) {
        // The cast throws ClassCastException if the adapter holds anything other than a
        // MediaItemEntity at this position.
        val item = mVideoCreateMediaAdapter.data[position] as MediaItemEntity
        val selected = MediaSelectionSpec
            .isSelected(item)
        Log.e("check", "item selected=$selected");
        // Toggles: a selected item is removed from the shared selection, and any other item is
        // added.
        if (selected) {
            MediaSelectionSpec.unSelectMedia(item)
        } else {
            MediaSelectionSpec.selectMedia(item)
        }
    }

    private fun handleItemClick(position: Int) {
        val item = mVideoCreateMediaAdapter.data[position] as MediaItemEntity
        MediaDetailActivity.launchActivity(context, item)
    }

    open fun setPageInstance(fragmentActivity: FragmentActivity) {
        this.mPageInstance = fragmentActivity
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

}
