/*
 * Builds an image-editing fragment whose arguments carry the media section, edit settings and
 * position, and gives the base fragment an image preview dispatcher bound to the layout's explain
 * surface view.
 */
package com.cytelix.core.edit.fragment

import android.os.Bundle
import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewImageDispatcher
import com.cytelix.core.widget.surface.ExplainSurfaceView

class EditImageFragment : EditBaseFragment() {


    companion object {
        fun newInstance(mediaSection: MediaSection, editSettings: EditSettings, position: Int) = EditImageFragment().apply {
            arguments = Bundle().apply {
                putParcelable("mediaSection", mediaSection)
                putParcelable("editSettings",editSettings)
                putInt("position", position)
            }
        }
    }

    override fun generatePreviewDispatcher(): BasePreviewDispatcher {
        // This must run once the fragment is attached and its view exists; otherwise context!! or
        // the cast throws.
        return PreviewImageDispatcher(mediaSection, context!!, view?.findViewById(R.id.explain_surface_view) as ExplainSurfaceView,this,editSettings
        )
    }
}
