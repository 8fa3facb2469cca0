/*
 * Holds an activity's window, action-mode popup, toolbar and hide task as public fields. The class
 * is declared as a menu callback and a layout-inflater factory through the interfaces it
 * implements.
 */
package app.ui;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.widget.s;

import insets.WindowInsetsInfo;

/**
 * Delegate holding the window, toolbar and popup state of an activity.
 */
public class ActivityDelegate extends BaseActivityDelegate
        implements androidx.appcompat.view.menu.d_2.a_2, LayoutInflater.Factory2 {
    public Window window;
    public PopupWindow actionModePopup;

    public s toolbar;

    public Runnable hideRunnable;

    /**
     * Carries a single menu view reference.
     */
    public static final class MenuPresenterHolder {
        public androidx.appcompat.view.menu.d_2 menuView;
    }

    public final int computeInsets(WindowInsetsInfo insets, Rect rect) {
        throw null;
    }

    public void dismissPopups() {
        throw null;
    }

    public MenuPresenterHolder getMenuHolder(int featureId) {
        throw null;
    }
}
