package com.cytelix.module_base.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.cytelix.module_base.AppContext

object ToastUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Shows a short toast on the main thread; calls from other threads are posted there.
     */
    @JvmStatic
    fun showToast(msg: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(AppContext.instance(), msg, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { showToast(msg) }
        }
    }
}
