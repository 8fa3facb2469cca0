/*
 * Keeps action bar state as public fields: content-scroll hiding, navigation mode, overlay mode
 * and a scroll listener. The class also implements the overlay layout's callback interface.
 */
package app.ui;

import androidx.appcompat.widget.ActionBarOverlayLayout;

import res.StyleableAttrs;

public class ToolbarActionBar extends ActionBar implements ActionBarOverlayLayout.d_2 {
    public boolean hideOnContentScroll;
    public int navigationMode;
    public boolean overlayMode;
    public StyleableAttrs scrollListener;

    public final void setHideOnContentScrollEnabled(boolean hideOnContentScroll) {
        throw null;
    }
}
