/*
 * Host callbacks: a per-mode page-resumed query and completion with elapsed milliseconds.
 */
package com.cytelix.core.export.fragment

import com.cytelix.core.export.ExportMode

interface ExportModeListener {

    fun isPageResume(exportMode: ExportMode): Boolean

    fun onComplete(exportMode: ExportMode, costTime: Long)
}
