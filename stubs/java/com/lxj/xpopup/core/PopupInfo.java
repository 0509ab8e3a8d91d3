// Stand-in for XPopup's com.lxj.xpopup.core.PopupInfo (not served by any registry here).
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupPosition;

/** The options an XPopup.Builder collects for one popup. */
public class PopupInfo {
    public boolean hasShadowBg = true;
    public boolean dismissOnTouchOutside = true;
    public boolean dismissOnBackPressed = true;
    public boolean moveUpToKeyboard = true;
    public boolean enableDrag = true;
    public PopupPosition popupPosition = null;
    public View atView = null;
}
