/*
 * Callbacks for a plain tap, a tap on the subtitle and a double tap.
 */
package com.cytelix.core.widget.surface

interface ExplainSurfaceClickListener {
    fun onSurfaceClick()
    fun onSubtitleClick()
    fun onSurfaceDoubleClick()
}
