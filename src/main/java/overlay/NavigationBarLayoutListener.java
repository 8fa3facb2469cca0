package overlay;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tornemex.spiderinphone.ispider.SpiderInPhoneService;

/**
 * Once the overlay is laid out around the navigation bar, moves the spider view by its margins so
 * that it starts at the screen's edge: the top margin when the bar is on the bottom, the left one
 * when it is at the side.
 */
public class NavigationBarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SpiderInPhoneService service;
    public final boolean isNavigationBarOnBottom;

    public NavigationBarLayoutListener(SpiderInPhoneService service, boolean isNavigationBarOnBottom) {
        this.service = service;
        this.isNavigationBarOnBottom = isNavigationBarOnBottom;
    }

    @Override
    public void onGlobalLayout() {
        synchronized (service.lock) {
            RelativeLayout layout = service.spiderLayout;
            if (layout == null || service.spiderViewManager.isReleased()) {
                return;
            }
            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            int[] location = new int[2];
            layout.getLocationOnScreen(location);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    service.spiderViewManager.currentLayoutParams();
            if (isNavigationBarOnBottom) {
                params.topMargin = -location[1];
            } else {
                params.leftMargin = -location[0];
            }
            service.spiderViewManager.applyLayoutParams(params);
        }
    }
}
