/*
 * Inflates the bottom operation layout and connects its record button and back control to a
 * preview dispatcher and the `RecordManager` singleton. A press goes through `recordAvailable`
 * (permission and readiness check), then `onRecordDown`, which starts `RecordManager` and then the
 * dispatcher. Release goes through `onRecordUp`, which stops `RecordManager` and hands the file
 * path to the dispatcher. `setPreviewDispatcher` registers listeners on the dispatcher so that its
 * events drive the button state and the undo control's look. Until a dispatcher is set, the record
 * callbacks return false or do nothing, and detaching from the window clears both stored
 * references.
 */
package com.cytelix.core.widget

import android.Manifest
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.cytelix.core.R
import com.cytelix.core.bean.RECORD_OPERATION_TYPE_ADD
import com.cytelix.core.bean.RECORD_OPERATION_TYPE_DELETE
import com.cytelix.core.bean.RecordOperation
import com.cytelix.core.bean.RecordSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.record.AudioUtils
import com.cytelix.core.record.RecordManager
import com.cytelix.core.util.ObserverAdapter
import com.cytelix.core.util.toast
import com.cytelix.core.widget.record.RecordButton
import com.tbruyelle.rxpermissions2.RxPermissions
import org.jetbrains.anko.runOnUiThread

class BottomOperationView : FrameLayout {

    private val TAG = "BottomOperationView"

    /**
     * Every constructor inflates the layout before `initView`, because `initView` looks up
     * children that exist only after inflation.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.bottom_operation_view, this, true)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.bottom_operation_view, this, true)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.bottom_operation_view, this, true)
        initView()
    }

    private var bottomOperationListener: BottomOperationListener?= null

    private var previewDispatcher: BasePreviewDispatcher?= null
    /**
     * A no-argument `Handler` binds to the looper of the thread that builds the view, so its posts
     * run on that thread.
     */
    private var updateRecordButtonStatusHandler: Handler = Handler()

    private fun initView() {
        findViewById<RecordButton>(R.id.record_button)
            .recordListener = (object : RecordButton.RecordListener {
                override fun isRecordingWithCamera(): Boolean {
                    return previewDispatcher is PreviewCameraDispatcher
                }

                override fun onRecordComplete() {
                    previewDispatcher?.updateRecordCompleteStatus()
                }

                // The preparing callback fires before any check, whatever the outcome. Without
                // audio permission, the permission request runs asynchronously and the method
                // returns false, so this press is refused even if the user grants permission; only
                // a later press can record. No request is made when the context is not a
                // `FragmentActivity`.
                override fun recordAvailable(): Boolean {
                    bottomOperationListener?.onBottomOpRecordPreparing()
                    if (AudioUtils.checkAudioPermission(context)) {
                        return previewDispatcher != null && (previewDispatcher as BasePreviewDispatcher).isRecordPrepared()

                    } else {
                        if (context is FragmentActivity) {
                            RxPermissions(context as FragmentActivity)
                                .request(Manifest.permission.RECORD_AUDIO)
                                .subscribe(object : ObserverAdapter<Boolean>() {
                                    override fun onNext(t: Boolean) {
                                        if (!t) {
                                            context.toast("无法获取录音权限")
                                        }
                                    }
                                })
                        }
                    }
                    return false
                }

                override fun onRecordDown(): Boolean {
                    // `startRecord` may yield null, which the elvis operator turns into false. On
                    // true, the controls are hidden, the dispatcher starts, and only then is the
                    // dispatcher's `recordingSection` handed to `RecordManager`.
                    return RecordManager.get().startRecord()?.let {
                        if (it) {
                            setRecordStatus(true)
                            previewDispatcher?.startRecording()
                            RecordManager.get().setRecordingSection(previewDispatcher?.recordingSection)
                        }
                        return@let it
                    } ?: false
                }

                override fun onRecordUp(isAbort: Boolean): Boolean {
                    // The controls are restored before stopping, so they reappear even when
                    // stopping fails. The result is false when no dispatcher is set.
                    setRecordStatus(false)
                    val recordPath = RecordManager.get().stopRecording()
                    return previewDispatcher?.stopRecording(recordPath,isAbort) ?: false
                }

                override fun onRecordDelete(): Boolean {
                    // This reports true even when no dispatcher is set and nothing is deleted.
                    previewDispatcher?.deleteCurrentRecordSection(false)
                    return true
                }
            })

        findViewById<RelativeLayout>(R.id.operation_back).setOnClickListener {
           previewDispatcher?.undoRecord()
        }
    }

    fun setBottomOperationListener(bottomOperationListener: BottomOperationListener) {
        this.bottomOperationListener = bottomOperationListener
    }

    interface BottomOperationListener {
        fun onBottomOpRecordPreparing()
    }

    fun setPreviewDispatcher(previewDispatcher: BasePreviewDispatcher) {
        // Each assignment replaces whatever listener that dispatcher held before, and the
        // dispatcher is stored only after all three are in place.
        previewDispatcher.playingRecordChangedListener = (object : BasePreviewDispatcher.PlayingRecordChangedListener {
            override fun onPlayingRecordChanged(recordSection: RecordSection?) {
                // Dropping pending posts means only the latest change is applied: a null change
                // quickly followed by a section leaves the button in Delete, never Normal.
                updateRecordButtonStatusHandler.removeCallbacksAndMessages(null)
                updateRecordButtonStatusHandler.postDelayed({
                    findViewById<RecordButton>(R.id.record_button)
                        .setStatus(if (recordSection == null)  RecordButton.Companion.RecordStatus.Normal else RecordButton.Companion.RecordStatus.Delete)
                }, 0)
            }
        })

        previewDispatcher.recordAbortListener = (object : BasePreviewDispatcher.RecordAbortListener {
            override fun onProgressOnEnd(isEos: Boolean) {
                findViewById<RecordButton>(R.id.record_button).abortRecord(isEos)
            }
        })

        previewDispatcher.undoStatusChangeListener = (object : BasePreviewDispatcher.UndoStatusChangeListener {
            override fun onUndoChanged(recordOperation: RecordOperation?) {
                // The view updates run on the UI thread. The control is fully opaque when an
                // operation can be undone and half transparent otherwise, and a null or unknown
                // type falls back to the add label.
                context.runOnUiThread {
                    findViewById<RelativeLayout>(R.id.operation_back)
                        .alpha = if (recordOperation != null) 1f else 0.5f
                        findViewById<TextView>(R.id.operation_back_text)
                        .text = when (recordOperation?.recordOperationType) {
                        RECORD_OPERATION_TYPE_ADD -> "撤销录制"
                        RECORD_OPERATION_TYPE_DELETE -> "撤销删除"
                        else -> "撤销录制"
                    }
                }
            }
        })

        this.previewDispatcher = previewDispatcher
    }

    private fun setRecordStatus(isRecording: Boolean) {
        // `INVISIBLE` keeps the controls' layout space while recording, so the row does not shift
        // when they return.
        findViewById<RelativeLayout>(R.id.operation_back).visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        findViewById<RelativeLayout>(R.id.voice_change).visibility = if (!isRecording) View.VISIBLE else View.INVISIBLE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        previewDispatcher = null
        bottomOperationListener = null
    }
}
