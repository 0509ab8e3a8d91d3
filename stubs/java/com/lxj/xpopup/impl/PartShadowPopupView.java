// Stand-in for XPopup's com.lxj.xpopup.impl.PartShadowPopupView (not served by any registry here).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupPosition;

/**
 * A popup that opens beside the anchor view (popupInfo.atView): below it unless the position is
 * Top. The overlay and its shadow cover only the part of the window on that side of the anchor.
 */
public class PartShadowPopupView extends BasePopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    private boolean above() {
        return popupInfo.popupPosition == PopupPosition.Top;
    }

    @Override
    protected int getContentGravity() {
        return above() ? Gravity.BOTTOM : Gravity.TOP;
    }

    @Override
    protected FrameLayout.LayoutParams getOverlayLayoutParams() {
        FrameLayout.LayoutParams lp = super.getOverlayLayoutParams();
        View anchor = popupInfo.atView;
        if (anchor == null) return lp;
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        if (above()) {
            lp.height = location[1];
        } else {
            lp.topMargin = location[1] + anchor.getHeight();
        }
        return lp;
    }
}
