/*
 * Press-and-hold record button: a press held past a 200 ms delay asks the listener to start
 * recording, and releasing it ends the recording. onTouchEvent moves status through Normal,
 * RecordPreparing and Recording, and the handler's delayed message performs the actual start.
 * handleRecordComplete closes a recording either on release or through abortRecord. In Delete
 * status the next press becomes a delete request instead. Every label and background change goes
 * through setStatus.
 */
package com.cytelix.core.widget.record

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatTextView

import com.cytelix.core.R
import com.cytelix.core.util.justVibrate

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.runOnUiThread

@SuppressLint("AppCompatCustomView")
class RecordButton : AppCompatTextView {

   companion object {
       @Suppress("EnumEntryName")
       enum class RecordStatus(val text: String, val background: Int) {
           Normal("按住 录音", R.drawable.record_normal),
           RecordPreparing("按住 录音", R.drawable.record_active),
           Recording("松手 暂停", R.drawable.record_active),
           Delete("删除录制", R.drawable.record_delete),
       }
   }

    var recordListener: RecordListener? = null
    /**
     * isDown and isClose change together: both are set when onRecordDown accepts and both are
     * cleared by reset. A release completes a recording only while isDown is true and isClose is
     * false.
     */
    private var isDown = false
    private var status: RecordStatus = RecordStatus.Normal
    private var isClose = true

    constructor(context: Context) : super(context) {
        setStatus(RecordStatus.Normal)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setStatus(RecordStatus.Normal)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setStatus(RecordStatus.Normal)
    }

    interface RecordListener {
        fun isRecordingWithCamera(): Boolean
        fun onRecordDown(): Boolean
        fun onRecordUp(isAbort: Boolean): Boolean
        fun onRecordDelete(): Boolean
        fun recordAvailable(): Boolean
        fun onRecordComplete()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                // In Delete status a press never starts recording, and the status returns to
                // Normal only if onRecordDelete returns true.
                if (status == RecordStatus.Delete) {
                    if (recordListener?.onRecordDelete() == true) {
                        setStatus(RecordStatus.Normal)
                    }
                } else {
                    if (recordListener?.recordAvailable() == true) {
                        setStatus(RecordStatus.RecordPreparing)
                        // For example, a release after 150 ms removes this message before it
                        // fires, so the status goes back to Normal and no recording callbacks run.
                        // Holding past 200 ms lets handleMessage start the recording.
                        handler.sendEmptyMessageDelayed(1, 200)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                handler.removeCallbacksAndMessages(null)
                if (status == RecordStatus.RecordPreparing) {
                    setStatus(RecordStatus.Normal)
                }
                if (isDown && !isClose) {
                    handleRecordComplete()
                }
            }
        }
        // Every event is consumed, including the ones that change nothing.
        return true
    }

    /**
     * onRecordUp runs before the flags are cleared and onRecordComplete runs after. The status is
     * not changed here, so the button keeps its Recording look until setStatus is called.
     */
    private fun handleRecordComplete(isAbort: Boolean = false) {
        recordListener?.onRecordUp(isAbort)
        reset()
        recordListener?.onRecordComplete()
    }

    /**
     * Runs on the UI thread, cancels any pending start and completes with isEos as the abort flag.
     * It does not check isDown, so the listener callbacks fire even when no recording had begun.
     */
    fun abortRecord(isEos: Boolean) {
        context.runOnUiThread {
            handler.removeCallbacksAndMessages(null)
            handleRecordComplete(isEos)
        }
    }

    // Fires once the press has been held long enough, then starts recording
    @SuppressLint("HandlerLeak")
    private val handler = object: Handler() {
        // Any message starts the attempt whatever its what value. If onRecordDown returns false,
        // the status stays RecordPreparing until a release sets it back to Normal.
        override fun handleMessage(msg: Message) {
            context.justVibrate(70)
            if (recordListener?.onRecordDown() == true) {
                isDown = true
                isClose = false
                setStatus(RecordStatus.Recording)
            }
        }
    }

    fun setStatus(recordStatus: RecordStatus) {
        status = recordStatus
        // The constructors call this before recordListener can be set, so the first label is
        // always the enum text.
        text = if (recordStatus == RecordStatus.RecordPreparing || recordStatus == RecordStatus.Normal) {
            if (recordListener?.isRecordingWithCamera() == true) {
                "按住 拍摄"
            } else {
                recordStatus.text
            }
        } else {
            recordStatus.text
        }
        backgroundResource = recordStatus.background
    }

    private fun reset() {
        isDown = false
        isClose = true
    }
}
