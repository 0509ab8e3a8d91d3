/*
 * Bottom sheet with add-from-camera, add-from-album and cancel actions. Each add action passes its
 * ADD_SECTION_TYPE constant to the listener and then dismisses the sheet. Cancel only dismisses.
 * When showAddCamera is false, both the camera entry and its divider are hidden.
 */
package com.cytelix.explain.widget

import android.content.Context
import android.view.View
import com.cytelix.explain.R
import com.cytelix.module_base.extends_.clickWithTrigger
import com.cytelix.module_base.widget.BaseBottomView

class AddSectionWindow(
    ctx: Context?,
    backgroundAlpha: Boolean,
    showAddCamera: Boolean,
    addSectionWindowListener: AddSectionWindowListener
) :
    BaseBottomView(ctx, backgroundAlpha) {

    override fun getLayoutId(): Int {
        return R.layout.add_section_window
    }

    init {
        // A missing add_camera view is skipped through the safe call, but divider_line below is
        // looked up without one, so the layout must contain it.
        contentView.findViewById<View?>(R.id.add_camera)?.apply {
            clickWithTrigger {
                // The listener runs before dismiss.
                addSectionWindowListener.onAddSection(
                    ADD_SECTION_TYPE_CAMERA
                )
                dismiss()
            }
            visibility = if (showAddCamera) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        contentView.findViewById<View>(R.id.divider_line).visibility =
            if (showAddCamera) View.VISIBLE else View.GONE

        contentView.findViewById<View?>(R.id.add_album)?.clickWithTrigger {
            addSectionWindowListener.onAddSection(
                ADD_SECTION_TYPE_ALBUM
            )
            dismiss()
        }

        contentView.findViewById<View?>(R.id.cancel)?.clickWithTrigger {
            dismiss()
        }
    }

    /**
     * As a fun interface, callers can pass a lambda.
     */
    fun interface AddSectionWindowListener {
        fun onAddSection(type: Int)
    }
}
