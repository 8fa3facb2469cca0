/*
 * Only one of the two fields is ever filled, chosen by the running API level when bindAnimalView
 * runs. Each accessor picks its field with the same test, so isReleased stays true until a bind
 * has found a view with that id.
 */
package overlay;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tornemex.spiderinphone.ispider.FieldSurfaceView;
import com.tornemex.spiderinphone.ispider.FieldSurfaceViewBelowApi31;

/**
 * Keeps the spider view of the overlay layout: surfaceView from API 31, surfaceViewBelowApi31
 * before.
 */
public class SpiderViewManager {
    public FieldSurfaceView surfaceView;
    public FieldSurfaceViewBelowApi31 surfaceViewBelowApi31;

    public void bindAnimalView(RelativeLayout layout, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            surfaceView = layout.findViewById(id);
        } else {
            // findViewById casts to this field's type, so on older releases the view with this id
            // must be the below-31 class.
            surfaceViewBelowApi31 = layout.findViewById(id);
        }
    }

    public FieldSurfaceView boundView() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? surfaceView : surfaceViewBelowApi31;
    }

    public boolean isReleased() {
        return boundView() == null;
    }

    public ViewGroup.LayoutParams currentLayoutParams() {
        // Throws NullPointerException before binding; callers check isReleased first.
        return boundView().getLayoutParams();
    }

    public void applyLayoutParams(RelativeLayout.LayoutParams params) {
        boundView().setLayoutParams(params);
    }
}
