package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the activity delegate. As a layout inflater factory it creates no view, so the inflater
 * creates each view itself.
 */
public class BaseActivityDelegate {
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return null;
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return null;
    }
}
