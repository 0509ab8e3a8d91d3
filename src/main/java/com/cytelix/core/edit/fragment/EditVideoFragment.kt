/*
 * Video counterpart of the image fragment: newInstance packs the media section, edit settings and
 * position into the arguments bundle under fixed keys, and generatePreviewDispatcher builds a
 * video preview dispatcher on the layout's explain surface view. It also logs how long that
 * construction took. The lifecycle overrides only delegate to the base class.
 */
package com.cytelix.core.edit.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import com.cytelix.core.R
import com.cytelix.core.bean.EditSettings
import com.cytelix.core.bean.MediaSection
import com.cytelix.core.dispatcher.preview.BasePreviewDispatcher
import com.cytelix.core.dispatcher.preview.PreviewVideoDispatcher
import com.cytelix.core.widget.surface.ExplainSurfaceView

class EditVideoFragment : EditBaseFragment() {


    companion object {
        /**
         * Creates a new instance of this fragment for the given media section.
         */
        fun newInstance(mediaSection: MediaSection,editSettings: EditSettings,position:Int) =
            EditVideoFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("mediaSection", mediaSection)
                    putParcelable("editSettings",editSettings)
                    putInt("position", position)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
    override fun generatePreviewDispatcher(): BasePreviewDispatcher {
        val startTime = System.currentTimeMillis()
        // This needs an attached fragment with a created view; otherwise context!! or the cast to
        // ExplainSurfaceView throws.
        val dispatcher = PreviewVideoDispatcher( mediaSection, context!!, view?.findViewById(R.id.explain_surface_view) as ExplainSurfaceView,this,editSettings
        )
        // The elapsed milliseconds are logged at error level under the tag initCost.
        Log.e("initCost","generatePreviewDispatcher ${System.currentTimeMillis()-startTime}")
        return dispatcher
    }
}
