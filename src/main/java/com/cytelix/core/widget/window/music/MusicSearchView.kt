/*
 * A bottom panel for finding background music: the user types a keyword, gets matching tracks,
 * previews them, optionally trims a start point, and sets a volume. Text changes go through a
 * one-second delay on searchHandler, then into search(), which fills musicListAdapter. Row clicks
 * come back through the MusicListListener methods. AudioPlayer reports its state through
 * musicPlayerHandler into handleMessage, which updates the row's PreviewStatus. selectedMusic and
 * clipStartTimeUs are shared by all of these, and close() hands both to searchMusicListener just
 * before clearSearchResult wipes them.
 */
package com.cytelix.core.widget.window.music

import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cytelix.core.R
import com.cytelix.core.http.MusicBean
import com.cytelix.core.http.PreviewStatus
import com.cytelix.core.http.ProduceCenterService
import com.cytelix.core.http.VideoClipBgMusicBean
import com.cytelix.core.mediacodec.AudioPlayer
import com.cytelix.core.widget.adapter.OnSeekBarChangeListenerAdapter
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.module_base.util.KeyBoardUtils
import com.cytelix.module_base.util.NetworkUtil
import com.cytelix.module_base.util.ToastUtil

class MusicSearchView: FrameLayout,
    MusicListListener,
    Handler.Callback{
    private val musicListAdapter = MusicListAdapter()
    private val rxManager = RxManager()
    /**
     * Passing this as the Callback sends every player message to handleMessage. The handler is
     * bound to the looper of the thread that builds the view.
     */
    private val musicPlayerHandler = Handler(this)
    /**
     * Property initializers run after the super call and before each constructor body, so
     * musicPlayer already exists when init(context) wires the seek bar to it.
     */
    private val musicPlayer = AudioPlayer(context, musicPlayerHandler)

    /**
     * Used only to delay searches; removeCallbacksAndMessages(null) on it cancels a search that is
     * still waiting.
     */
    private var searchHandler = Handler()

    /**
     * Every assignment, including the null set by clearSearchResult and the close paths, shows or
     * hides the volume controls. They are visible only while a track is selected.
     */
    private var selectedMusic: MusicBean? = null
        set(value) {
            field = value
            findViewById<RelativeLayout>(R.id.volume_setting_container).visibility = if (value == null) GONE else View.VISIBLE
        }

    /**
     * The trim offset reported by MusicClipView. It is reset to 0 by clearSearchResult and passed
     * to onMusicConfirm when the panel closes.
     */
    private var clipStartTimeUs = 0


    /**
     * The host supplies the clip view that this panel hands the shared player to, and receives the
     * final choice, volume changes and clip-view visibility.
     */
    interface SearchMusicListener {
        val musicClipView : MusicClipView
        fun onMusicConfirm(musicBean:MusicBean?,clipStartTimeUs:Int)
        fun onMusicVolumeChange(volume:Int)
        fun onClipVisibleChange(visible:Boolean)
    }
    var searchMusicListener:SearchMusicListener? = null


    constructor(context: Context) : super(context){
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        init(context)
    }
    
    val isShow : Boolean
        get() = (visibility == View.VISIBLE)
    
    /**
     * Setting progress fires the seek bar listener only when the value changes, so changeVolume is
     * also called directly to keep the player in step. For example, 60 becomes 0.6f. Focus and the
     * keyboard wait for the slide-in to finish.
     */
    fun show(volume: Int){
        findViewById<SeekBar>(R.id.music_volume_seek_bar).progress = volume
        musicPlayer.changeVolume(volume / 100f)

        val bottomInAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_in)
        visibility = View.VISIBLE
        bottomInAnim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
                visibility = View.VISIBLE
                isAnimating = true
            }

            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.VISIBLE
                isAnimating = false

                findViewById<EditText>(R.id.edit_search).isFocusable = true
                findViewById<EditText>(R.id.edit_search).isFocusableInTouchMode = true
                findViewById<EditText>(R.id.edit_search).requestFocus()
                KeyBoardUtils.openKeybord(findViewById<EditText>(R.id.edit_search), context)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        this.startAnimation(bottomInAnim)
    }
 
    private var isAnimating: Boolean = false
    /**
     * The row is set back to Normal before pausing so the list never shows a paused track as
     * playing.
     */
    fun pauseMusicPlay(){
        updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
        musicPlayer.pause()
    }

    /**
     * Clearing the selection first means onMusicConfirm receives null when the panel is left with
     * back.
     */
    fun closeByBackPressed(){
        selectedMusic = null
        close()
    }

    /**
     * Any pending delayed search is cancelled so it cannot fill the list after closing. The result
     * is only reported once the slide-out ends.
     */
    fun close(){
        searchHandler.removeCallbacksAndMessages(null)
        musicPlayer.pause()
        val bottomOutAnim = AnimationUtils.loadAnimation(context, R.anim.bottom_out)
        bottomOutAnim.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation?) {
                isAnimating = true

                //隐藏键盘
                KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_search), context)
            }

            override fun onAnimationEnd(animation: Animation?) {
                // This must run before clearSearchResult, which resets selectedMusic to null and
                // clipStartTimeUs to 0.
                searchMusicListener?.onMusicConfirm(selectedMusic, clipStartTimeUs)
                visibility = View.GONE
                clearSearchResult(false, true)
                isAnimating = false
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
        this.startAnimation(bottomOutAnim)

    }

    /**
     * Tracks are matched by musicFlag. Tapping the selected track while it is Loading or Playing
     * pauses it. Tapping it while Normal restarts it from 0. Tapping another track moves the
     * selection and resets the old row. A started track shows Loading until HANDLER_PREPARED sets
     * it to Playing.
     */
    override fun onClickMusicBean(musicBean: MusicBean) {
        var shouldStartPlay = true
        if (musicBean.musicFlag == selectedMusic?.musicFlag) {
            // 如果是同一个音乐并且已经在播放，就暂停播放，不再播放
            if (selectedMusic?.status != PreviewStatus.Normal){
                shouldStartPlay = false
                musicPlayer.pause()
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
            }
        }else{
            // The previous bean is kept so its row can go back to Normal. The status lives on the
            // bean passed to updateCurrentMusicStatus, not on the list position.
            val oldMusic = selectedMusic
            selectedMusic = musicBean
            if (oldMusic != null){
                updateCurrentMusicStatus(oldMusic, PreviewStatus.Normal)
            }

        }
        if (shouldStartPlay){
            updateCurrentMusicStatus(selectedMusic, PreviewStatus.Loading)
            if (selectedMusic != null){
                musicPlayer.loopPlayUrl(selectedMusic?.musicPath, 0)
            }

        }
    }

    /**
     * The row update runs before the clip view is shown, because updateCurrentMusicStatus does
     * nothing while that view is visible. The clip view gets the same musicPlayer, starting at 0.
     * Its callback makes this panel visible again, and confirming stores the offset and closes.
     */
    override fun onClickMusicClip(musicBean: MusicBean) {
        //暂停播放
        musicPlayer.pause()
        updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
        searchMusicListener?.onClipVisibleChange(true)
        visibility = View.GONE
        searchMusicListener?.musicClipView?.show(object : MusicClipView.MusicClipListener{
            override fun clipConfirm(confirmClip: Boolean, clipConfirmUs: Int) {
                visibility = View.VISIBLE
                searchMusicListener?.onClipVisibleChange(false)
                if (confirmClip){
                    clipStartTimeUs = clipConfirmUs
                    close()
                }
            }
        }, musicBean, musicPlayer, 0)
    }

    override fun selectedMusicBean(): MusicBean? {
        return selectedMusic
    }

    /**
     * The bean argument is not used; confirming simply closes, and close reports whatever
     * selectedMusic holds.
     */
    private fun onClickMusicConfirm(musicBean: MusicBean) {
        close()
    }

    /**
     * Cancels any pending delayed search and resets rxManager before the new request, so this
     * keyword's response is the one that fills the list.
     */
    private fun search(searchKeyword:String) {
        searchHandler.removeCallbacksAndMessages(null)
        rxManager.reset()
        rxManager.add(ProduceCenterService.instance.musicSearch(searchKeyword).subscribe(object :BaseResponseSubscriber<VideoClipBgMusicBean>(true){
            override fun responseOnNext(t: VideoClipBgMusicBean?) {
                val list = t?.entityList
                // A null or empty result takes the same path as an error: the empty label is shown
                // and the list, selection and offset are cleared.
                if (list.isNullOrEmpty()){
                    clearSearchResult(true)
                }else{
                    findViewById<TextView>(R.id.empty_text).visibility = GONE
                    //记录背景音乐的标记
                    for (item in list){
                        // The flag is the identity used for matching rows and selection. Two
                        // results with the same musicPath get the same flag, and both rows refresh
                        // together.
                        item.musicFlag = "search_${item.musicPath}"
                    }

                    //停止当前播放
                    musicPlayer.pause()
                    musicListAdapter.setNewInstance(list.toMutableList())


                }
            }

            override fun responseOnError(message: String?) {
                super.responseOnError(message)
                clearSearchResult(true)
            }

        }))
    }

    /**
     * isEmpty only chooses whether the empty label shows. needClearSearchInput clears a non-blank
     * box. That edit fires afterTextChanged, whose blank branch calls this method again with
     * isEmpty false.
     */
    private fun clearSearchResult(isEmpty: Boolean, needClearSearchInput:Boolean = false){
        findViewById<TextView>(R.id.empty_text).visibility = if (isEmpty) View.VISIBLE else GONE
        if (findViewById<EditText>(R.id.edit_search).text.isNotBlank() && needClearSearchInput){
            //清除搜索关键词
            findViewById<EditText>(R.id.edit_search).text = SpannableStringBuilder("")
        }
        //清除剪辑的位置
        clipStartTimeUs = 0
        musicListAdapter.setNewInstance(arrayListOf())
        selectedMusic = null
        //停止播放
        musicPlayer.pause()
    }

    // 播放器回调消息码
    override fun handleMessage(msg: Message): Boolean {
        // COMPLETE and PROGRESS go to the clip view only while it is showing. PREPARED and ERROR
        // set the selected row to Playing or Normal. Returning true marks every message as
        // handled.
        when(msg.what){
            AudioPlayer.HANDLER_COMPLETE -> {
                if (isDoMusicClip()){
                    searchMusicListener?.musicClipView?.playBgmComplete()
                }
            }
            AudioPlayer.HANDLER_PROGRESS -> {
                if (isDoMusicClip()){
                    val progress = msg.arg1
                    searchMusicListener?.musicClipView?.updatePlayProgress(progress)
                }
            }
            AudioPlayer.HANDLER_PREPARED -> {
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Playing)
            }
            AudioPlayer.HANDLER_ERROR -> {
                updateCurrentMusicStatus(selectedMusic, PreviewStatus.Normal)
            }
        }
        return true
    }

    private fun isDoMusicClip(): Boolean{
        // Returns false when there is no listener or clip view.
        return searchMusicListener?.musicClipView?.isShow() ?: false
    }

    /**
     * 更新当前音乐item的状态
     */
    private fun updateCurrentMusicStatus(musicBean: MusicBean?, status: PreviewStatus) {
        // While clipping, the bean's status is left unchanged, so rows keep their last state.
        if (isDoMusicClip())return
        // The status is stored on the bean itself. Every data row with the same flag is then
        // redrawn. For example, with flags search_a, search_b and search_c, a bean flagged
        // search_b refreshes index 1.
        musicBean?.status = status
        val dataList = musicListAdapter.data
        for (index in dataList.indices) {
            val item = dataList[index]
            if (item.musicFlag == musicBean?.musicFlag) {
                musicListAdapter.notifyItemChanged(index)
            }
        }
    }

    private fun init(context: Context){
        LayoutInflater.from(context).inflate(R.layout.layout_music_search, this, true)
        // The empty click listener takes taps on the panel so they do not reach views behind it.
        this.setOnClickListener {  }
        findViewById<ImageView>(R.id.search_close_icon).setOnClickListener {
            selectedMusic = null
            close()
        }

        findViewById<RecyclerView>(R.id.search_recycler_view).apply {
            adapter = musicListAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        musicListAdapter.musicListener = this
        musicListAdapter.isSearchList = true
        val bottomView = LayoutInflater.from(context).inflate(R.layout.layout_item_music_bottom_holder, findViewById<RecyclerView>(R.id.search_recycler_view), false)
        // The footer is added after the adapter is set; data positions in the click listeners
        // index adapter.data directly.
        musicListAdapter.addFooterView(bottomView)

        musicListAdapter.setOnItemClickListener { _, _, position ->
            onClickMusicBean(musicListAdapter.data[position])
        }
        // Returns false so the list still scrolls after the keyboard is closed.
        findViewById<RecyclerView>(R.id.search_recycler_view).setOnTouchListener { _, _ ->
            KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_search), context)
            false
        }
        musicListAdapter.addChildClickViewIds(R.id.music_clip_image, R.id.confirm_button)
        musicListAdapter.setOnItemChildClickListener { _, view, position ->
            when(view.id){
                R.id.music_clip_image -> {
                    onClickMusicClip(musicListAdapter.data[position])
                }

                R.id.confirm_button -> {
                    onClickMusicConfirm(musicListAdapter.data[position])
                    close()
                }
            }
        }

        // Only the search action is handled. A blank keyword or no network shows a toast and
        // consumes the event. A valid keyword searches right away; search() also cancels any
        // delayed search started by typing.
        findViewById<EditText>(R.id.edit_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val searchKeyword = findViewById<EditText>(R.id.edit_search).text.toString()
                val keyword = searchKeyword.trim()
                if (keyword.isBlank()){
                    ToastUtil.showToast("请输入搜索内容")
                    true
                }else if (!NetworkUtil.isConnected(context)){
                    ToastUtil.showToast("没有网络连接")
                    true
                }else{
                    search(keyword)

                    //隐藏键盘
                    KeyBoardUtils.closeKeybord(findViewById<EditText>(R.id.edit_search), context)
                    false
                }
            } else {
                true
            }
        }
        //监听编辑框输入情况
        findViewById<EditText>(R.id.edit_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Whitespace-only text counts as blank and clears the list without touching the box.
            // Otherwise each edit restarts a 1000 ms wait, so typing "jaz" then "jazz" within a
            // second searches only "jazz", trimmed.
            override fun afterTextChanged(s: Editable?) {
                val searchKeyword = findViewById<EditText>(R.id.edit_search).text.toString()

                if (searchKeyword.isBlank()){
                    //清空之前的音乐搜索结果
                    searchHandler.removeCallbacksAndMessages(null)
                    clearSearchResult(false)
                }else{
                    searchHandler.removeCallbacksAndMessages(null)
                    searchHandler.postDelayed({search(searchKeyword.trim())}, 1000)
                }
            }
        })
        findViewById<SeekBar>(R.id.music_volume_seek_bar).setOnSeekBarChangeListener(object :OnSeekBarChangeListenerAdapter() {
            // Progress is turned into a player gain of progress/100; 45 gives 0.45f and the label
            // "45%". The listener receives the raw 45.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                super.onProgressChanged(seekBar, progress, fromUser)
                musicPlayer.changeVolume(progress / 100f)
                findViewById<TextView>(R.id.volume_text).text = "${progress}%"
                searchMusicListener?.onMusicVolumeChange(progress)
            }
        })

    }

    /**
     * Stopping on detach keeps playback from going on after the panel leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        musicPlayer.stop()
    }





}
