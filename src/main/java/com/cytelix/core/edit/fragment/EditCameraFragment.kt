/*
 * Camera editing page. newInstance packs the media section, settings and position under the
 * argument keys the base onCreate reads. generatePreviewDispatcher supplies a
 * PreviewCameraDispatcher bound to the explain surface, with this fragment as its preview
 * listener. The switch button, surface double-tap and setSwitchCameraVisibleIfNecessary all act
 * only when the current dispatcher exists and is a camera dispatcher.
 */
package com.cytelix.core.edit.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewCameraDispatcher
import com.cytelix.core.widget.surface.ExplainSurfaceView
import com.cytelix.module_base.extends_.clickWithTrigger

/**
 *
 * description: 编辑拍摄片段时展示的Fragment
 */
class EditCameraFragment : EditBaseFragment() {

    companion object {
        fun newInstance(
            mediaSection: MediaSection,
            editSettings: EditSettings,
            position: Int
        ) =
            EditCameraFragment().apply {
                // These keys must match the ones EditBaseFragment.onCreate reads, or the fragment
                // falls back to empty data.
                arguments = Bundle().apply {
                    putParcelable("mediaSection", mediaSection)
                    putParcelable("editSettings", editSettings)
                    putInt("position", position)
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dispatcher is looked up at click time, so the click acts on the current one and does
        // nothing after release.
        requireView().findViewById<ImageView>(R.id.switch_camera).clickWithTrigger(1000) {
            (previewDispatcher as? PreviewCameraDispatcher)?.switchCamera()
        }
    }

    override fun generatePreviewDispatcher(): BasePreviewDispatcher {
        return PreviewCameraDispatcher(
            mediaSection,
            context!!,
            requireView().findViewById<ExplainSurfaceView>(R.id.explain_surface_view),
            this,
            editSettings
        )
    }

    override fun showSwitchCamera(): Boolean {
        return true
    }

    fun openCameraIfNecessary() {
        (previewDispatcher as? PreviewCameraDispatcher)?.openCameraIfNecessaryWhenResume()
    }

    override fun onSurfaceDoubleClick() {
        super.onSurfaceDoubleClick()
        (previewDispatcher as? PreviewCameraDispatcher)?.let {
            // Double-tap switches cameras only while the dispatcher reports that the live camera
            // preview is showing.
            if (it.isCurrentShowCameraPreview()) {
                it.switchCamera()
            }
        }

    }

    fun setSwitchCameraVisibleIfNecessary(visibility: Int) {
        // The button shows only when the caller passes VISIBLE and the dispatcher reports
        // switching available; for example, INVISIBLE or a missing dispatcher both give GONE.
        val isSwitchEnable =
            (previewDispatcher as? PreviewCameraDispatcher)?.switchCameraAvailable() == true
        requireView().findViewById<ImageView>(R.id.switch_camera).visibility =
            if (visibility == View.VISIBLE && isSwitchEnable) View.VISIBLE else View.GONE
    }
}
