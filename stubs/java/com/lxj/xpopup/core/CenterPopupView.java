// Stand-in for XPopup's com.lxj.xpopup.core.CenterPopupView (not served by any registry here).
package com.lxj.xpopup.core;

import android.content.Context;

/** A popup whose content sits in the middle of the window. */
public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
