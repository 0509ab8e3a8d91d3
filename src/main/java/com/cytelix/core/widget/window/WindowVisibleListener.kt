/*
 * Callback the settings popups use to report being shown or dismissed.
 */
package com.cytelix.core.widget.window

interface WindowVisibleListener {
    fun onWindowVisibleChange(visible: Boolean)
}
