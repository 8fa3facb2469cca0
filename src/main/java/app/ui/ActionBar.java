/*
 * Defines layout parameters that carry a gravity value for children of action bar layouts, plus a
 * deprecated callback type with a single change notification.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public abstract class ActionBar {
    /**
     * LayoutParams for ActionBar Layouts
     */
    public static class ActionBarLayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * Gravity for the view associated with these LayoutParams.
         */
        public int gravity = 0;

        /**
         * Gravity comes from the first entry of the styled attribute array and falls back to
         * NO_GRAVITY when the XML leaves it unset. The array is recycled afterwards because
         * TypedArray instances are pooled.
         */
        public ActionBarLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            TypedArray array = context.obtainStyledAttributes(attrs, res.Styleable.ActionBarLayout);
            gravity = array.getInt(
                0,
                Gravity.NO_GRAVITY);
            array.recycle();
        }

        public ActionBarLayoutParams(ActionBarLayoutParams source) {
            super(source);

            this.gravity = source.gravity;
        }

        /**
         * Params built in code default to vertically centred, start-aligned placement, unlike
         * XML-inflated ones, which default to no gravity.
         */
        public ActionBarLayoutParams(int width, int height) {
            super(width, height);

            this.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }

        /**
         * Gravity stays 0 here because a generic source carries none.
         */
        public ActionBarLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Deprecated
    public abstract static class ActionBarCallback {
        public abstract void onActionChanged();
    }
}
