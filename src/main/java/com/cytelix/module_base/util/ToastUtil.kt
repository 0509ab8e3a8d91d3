package com.cytelix.module_base.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.cytelix.module_base.AppContext

object ToastUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Safe from any thread: the toast is shown on the main looper.
     */
    @JvmStatic
    fun showToast(message: String?) {
        mainHandler.post {
            Toast.makeText(AppContext.instance(), message, Toast.LENGTH_SHORT).show()
        }
    }
}
