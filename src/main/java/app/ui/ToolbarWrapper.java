/*
 * Keeps a reference to an activity delegate in one public field.
 */
package app.ui;

import androidx.appcompat.widget.w_2;

public class ToolbarWrapper implements w_2 {
    public ActivityDelegate delegate;
}
