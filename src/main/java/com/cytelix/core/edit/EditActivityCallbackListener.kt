/*
 * Callbacks the edit screen supplies to its pages: first-frame and preview-status notifications,
 * subtitle editing whose new text comes back through a lambda, and TTS state queries and triggers.
 */
package com.cytelix.core.edit

import com.cytelix.core.bean.MediaSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher

interface EditActivityCallbackListener {
    fun onFirstFrameRender(mediaSection: MediaSection)
    fun onSubtitleClick(currentText: String, callBack: (String) -> Unit)
    fun isWindowShown(): Boolean
    fun onSideOperationVisible(visibility: Int)
    fun isTtsPreparing(actionType: Int): Boolean
    fun doTtsGenerate()
    fun onPreviewStatusChange(status: BasePreviewDispatcher.Companion.Status)
    fun needPreparedWhenFragmentViewCreated(position: Int): Boolean
}
