// Stand-in for XPopup's com.lxj.xpopup.enums.PopupPosition (not served by any registry here).
package com.lxj.xpopup.enums;

/** Side of the anchor view a popup opens on. */
public enum PopupPosition {
    Left, Right, Top, Bottom
}
