/*
 * Builds paths under the external storage root: getAppPath joins the root, a folder name and
 * separators, and getDoc creates the doc folder inside the NAME folder if needed.
 */
package com.cytelix.module_base.util

import android.os.Environment
import java.io.File

object C {
    /**
     * Read once, when the object is first used.
     */
    private val SD_PATH = Environment.getExternalStorageDirectory().path

    fun getAppPath(name: String): String {
        // For name "x" this gives root + "/x/", ending with a separator.
        return SD_PATH + File.separator + name + File.separator
    }

    const val NAME = "SpeedPiaoquanVideo"
    const val DOC_NAME = "doc"

    /** Returns the app's document directory on external storage, creating it if missing. */
    fun getDoc(): String {
        val appPath = getAppPath(NAME)
        val file = File(appPath, DOC_NAME)
        if (!file.exists()) {
            file.mkdirs()
        }
        // Unlike getAppPath, this path has no trailing separator.
        return file.absolutePath
    }
}
