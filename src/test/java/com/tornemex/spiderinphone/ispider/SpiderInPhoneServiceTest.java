/*
 * Robolectric tests that run SpiderInPhoneService with the four extras MainActivity sends, then
 * inspect the foreground notification, the overlay layout added to the window manager, the
 * FieldSurfaceView that animates the spider, and the teardown. The service does its overlay work
 * on its own serviceLooper, so after each step that posts there the test idles that looper before
 * asserting. Work passed on to the main looper, such as a toast, needs that looper idled too. The
 * controller field holds the last service started by start(...) so a test can destroy it later.
 */
package com.tornemex.spiderinphone.ispider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import setup.SpiderInitializer;

@RunWith(RobolectricTestRunner.class)
public class SpiderInPhoneServiceTest {
    private ServiceController<SpiderInPhoneService> controller;

    /**
     * The arguments map one to one onto the extras MainActivity sends; startCommand(0, 1) delivers
     * them after create with start id 1.
     */
    private SpiderInPhoneService start(int delayIndex, int delaySeconds, boolean transparentIcon, int size) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpiderInPhoneService.class)
                .putExtra("spiderinphone.showdelay.index", delayIndex)
                .putExtra("spiderinphone.showdelay.userValue", delaySeconds)
                .putExtra("spiderinphone.transparent.icon", transparentIcon)
                .putExtra("spiderinphone.animal.size", size);
        controller = Robolectric.buildService(SpiderInPhoneService.class, intent).create().startCommand(0, 1);
        // The overlay is built on serviceLooper, so it is idled before spiderLayout is read.
        shadowOf(controller.get().serviceLooper).idle();
        return controller.get();
    }

    private static boolean overlayShown(SpiderInPhoneService service, RelativeLayout layout) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // True only if this exact layout is among the views Robolectric's window manager holds as
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(layout);
    }

    @Test
    public void creationPostsTheOngoingNotificationWhoseTapRemovesTheSpider() {
        // create() alone, with no start command, already puts the service in the foreground with
        // this notification.
        SpiderInPhoneService service = Robolectric.buildService(SpiderInPhoneService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());
        assertEquals(service.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(service.getString(R.string.notification_msg), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens MainActivity with bundle.removeSpider set, the extra that
        // triggers its return path.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("bundle.removeSpider", false));
    }

    @Test
    public void startShowsTheOverlayWithTheChosenSettingsAndATurnRelaysIt() {
        SpiderInPhoneService service = start(2, 30, true, 50);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A transparentIcon of true reposts notification 2048 with the transparent small icon.
        assertEquals(R.drawable.transparent_icon, shadowOf(notifications).getNotification(2048).getSmallIcon().getResId());
        RelativeLayout overlay = service.spiderLayout;
        assertTrue(overlayShown(service, overlay));
        FieldSurfaceView spider = service.spiderViewManager.surfaceView;
        assertSame(overlay.findViewById(R.id.view_animalAnimation), spider);
        assertEquals(2, spider.showDelayIndex);
        assertEquals(30, spider.showDelayUserValue);
        // Size 50 becomes scale 1.5, the same factor the MainActivity preview shows for progress
        // 50.
        assertEquals(1.5f, spider.spiderScale, 1e-6f);

        ((RelativeLayout.LayoutParams) spider.getLayoutParams()).topMargin = 7;
        // A turn to landscape keeps the same layout, but the top margin of 7 set above returns to
        // 0, so the view is placed again.
        Configuration landscape = new Configuration(service.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(landscape);
        shadowOf(service.serviceLooper).idle();
        assertSame(overlay, service.spiderLayout);
        assertEquals(0, ((RelativeLayout.LayoutParams) spider.getLayoutParams()).topMargin);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spiderCrawlsAfterItsDelayAtItsSize() throws Exception {
        // Cleared so the bitmap is not reused from an earlier test and is made under native
        // graphics, where pixels can be read back.
        SpiderInitializer.spiderBitmap = null;
        FieldSurfaceView spider = start(1, 0, false, 100).spiderViewManager.surfaceView;
        spider.layout(0, 0, 300, 400);
        // surfaceCreated starts the animation thread, which runs in real time beside the test.
        spider.surfaceCreated(spider.getHolder());
        Thread.sleep(300);
        // After 300 ms of real time the spider is still at 0 because its delay is measured on the
        // Robolectric clock, which has not moved.
        assertEquals(0f, spider.spiderX, 0f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // After the clock advances 10 s, this waits at most 100 × 20 ms = 2 s of real time for
        // spiderX to change.
        for (int i = 0; i < 100 && spider.spiderX == 0f; i++) {
            Thread.sleep(20);
        }
        assertTrue(spider.spiderX > 0f);
        // Stops and joins the thread so drawFrame below sees the position set here without the
        // animation moving it.
        spider.animationThread.running = false;
        spider.animationThread.join();

        // the spider bitmap is 64 by 24 with a body 28 wide; at size 100 it is drawn twice as big
        spider.spiderX = 150;
        spider.spiderY = 200;
        spider.heading = 0;
        Bitmap frame = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        spider.drawFrame(new Canvas(frame));
        // Doubled, the 28-wide body spans 28 px either side of the centre: 20 px to the right is
        // opaque, 34 px to the right is clear.
        assertEquals(255, Color.alpha(frame.getPixel(150 + 20, 200)));
        assertEquals(0, Color.alpha(frame.getPixel(150 + 34, 200)));

        // Index 0 gives no delay; index 2 takes the user seconds times 1000, so 7 gives 7000 ms.
        spider.showDelayIndex = 0;
        assertEquals(0L, spider.showDelayMillis());
        spider.showDelayIndex = 2;
        spider.showDelayUserValue = 7;
        assertEquals(7000L, spider.showDelayMillis());
    }

    @Test
    public void stoppingRemovesTheOverlayAndStopsTheSpider() throws Exception {
        SpiderInPhoneService service = start(0, 15, false, 0);
        RelativeLayout overlay = service.spiderLayout;
        FieldSurfaceView spider = service.spiderViewManager.surfaceView;
        // Starts the animation thread, so the teardown has a running thread to stop.
        spider.surfaceCreated(spider.getHolder());
        // destroy runs onDestroy; its overlay removal goes through serviceLooper, which is idled
        // next.
        controller.destroy();
        shadowOf(service.serviceLooper).idle();
        // The 1000 ms limit makes a thread that never stops fail the test instead of hanging it.
        spider.animationThread.join(1000);
        assertFalse(spider.animationThread.isAlive());
        assertFalse(overlayShown(service, overlay));
        assertNull(service.spiderLayout);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failingToShowTheOverlayTellsTheUserAndLeavesTheForeground() {
        SpiderInPhoneService service = start(0, 15, false, 0);
        // Posted to serviceLooper, where the service does its overlay work; the toast goes through
        // the main looper, so both loopers are idled.
        service.serviceHandler.post(service::showErrorAndStop);
        shadowOf(service.serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getString(R.string.spider_service_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The foregroundStarted flag is cleared along with the foreground state, and the layout
        // reference is dropped.
        assertFalse(service.foregroundStarted);
        assertNull(service.spiderLayout);
    }
}
