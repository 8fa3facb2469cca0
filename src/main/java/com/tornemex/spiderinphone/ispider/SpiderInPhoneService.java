/*
 * Runs a foreground service that draws an animated spider over other apps in a full-screen,
 * non-touchable overlay window. Start commands carry display settings in their extras, refresh the
 * ongoing notification and post message 1 to a background handler thread. That thread inflates the
 * spider layout and adds it to the window manager, or on a later message resets and relays out the
 * existing one. Orientation changes post the same message, and destruction posts message 0, which
 * removes the view and quits the handler's looper. The layout and surface references are shared
 * between threads and guarded by lock.
 */
package com.tornemex.spiderinphone.ispider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import overlay.NavigationBarLayoutListener;
import overlay.SpiderViewManager;

import setup.SpiderInitializer;

import notification.NotificationBuilder;

/*
    The Spider in Phone Service, shows the spider in an overlay window.
*/

public class SpiderInPhoneService extends Service {
    public static final int INITIAL_STATE = 0;
    /**
     * Guards spiderLayout and the surface references in spiderViewManager, which are read on the
     * main thread in onConfigurationChanged and replaced on the handler thread.
     */
    public final Object lock = new Object();
    public ServiceHandler serviceHandler;
    public Looper serviceLooper;
    public SpiderViewManager spiderViewManager;
    /**
     * True once startForeground has run, so later updates only re-post the notification under the
     * same id.
     */
    public boolean foregroundStarted = false;

    public RelativeLayout spiderLayout;
    /**
     * Display settings copied from start-command extras and pushed into the surface view each time
     * a layout is inflated. These initial values apply until an intent with extras arrives.
     */
    public int showDelayIndex = 1;
    public int showDelayUserValue = 5;
    /**
     * Selects the transparent notification icon in buildNotification.
     */
    public boolean transparentIcon = false;
    /**
     * Passed to setSpiderSize on the surface when a new layout is set up.
     */
    public int animalSize = 0;

    /**
     * Tears the overlay down under lock: it stops the version-specific animation thread, detaches
     * the layout from the window manager if it is showing, then drops the layout and surface
     * references so the next message 1 inflates a fresh layout. With no layout present it does
     * nothing, so a second call has no effect.
     */
    public void removeSpiderView() {
        synchronized (lock) {
            if (spiderLayout != null) {
                spiderViewManager.bindAnimalView(spiderLayout, R.id.view_animalAnimation);

                if (!spiderViewManager.isReleased()) {
                    // Stop the animation thread
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On API 31 and above the surface is a FieldSurfaceView, below that a
                        // FieldSurfaceViewBelowApi31. The layout inflated for message 1 follows
                        // the same split.
                        FieldSurfaceView surface = spiderViewManager.surfaceView;

                        if (surface.animationThread != null) {
                            // Clearing the running flag is the only stop signal given here; the
                            // thread is not joined.
                            surface.animationThread.running = false;
                        }
                    } else {
                        FieldSurfaceViewBelowApi31 surface = spiderViewManager.surfaceViewBelowApi31;

                        if (surface.animationThread != null) {
                            surface.animationThread.running = false;
                        }
                    }
                }

                // Only a shown layout is removed from the window manager, but the references below
                // are dropped either way.
                if (spiderLayout.isShown()) {
                    spiderLayout.removeAllViews();

                    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    if (windowManager != null) {
                        // If removeView throws, the failure is ignored so the layout and surface
                        // references are still cleared.
                        try {
                            windowManager.removeView(spiderLayout);
                        } catch (Exception e) {
                            // Perhaps it's already been removed
                        }
                    }
                }

                spiderLayout = null;
                // Release the surface references
                spiderViewManager.surfaceView = null;
                spiderViewManager.surfaceViewBelowApi31 = null;
            }
        }
    }

    /**
     * Tells the user something failed, removes the overlay and leaves foreground state. Clearing
     * foregroundStarted makes the next startOrUpdateForeground call startForeground again.
     */
    public final void showErrorAndStop() {
        // Toast must be shown on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, getString(R.string.spider_service_error), Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SpiderInPhoneService.this,
                            getString(R.string.spider_service_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
        removeSpiderView();
        stopForeground(true);

        foregroundStarted = false;
    }

    /**
     * Builds the ongoing low-priority notification that, when tapped, opens MainActivity with a
     * request to remove the spider. On API 26 and above it first creates spider_channel; creating
     * a channel that already exists only updates its name, so repeating this on every build is
     * fine.
     */
    public final Notification buildNotification() {
        // Channel id used below API 26, where channels do not exist and the builder only needs a
        // string.
        String notificationChannelId = "miscellaneous";
        int notificationIcon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("spider_channel",
                    "Spider in Phone", NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationChannelId = notificationChannel.getId();
        }

        NotificationBuilder notificationBuilder = new NotificationBuilder(
                this, notificationChannelId);

        if (transparentIcon) {
            notificationIcon = R.drawable.transparent_icon;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationIcon = R.drawable.icon_notification;
        } else {
            notificationIcon = R.mipmap.ic_launcher;
        }

        notificationBuilder.notification.icon = notificationIcon;
        notificationBuilder.priority = Notification.PRIORITY_LOW;
        notificationBuilder.contentTitle = NotificationBuilder.limitLength(getResources()
                .getString(R.string.app_name));
        notificationBuilder.contentText = NotificationBuilder.limitLength(getResources()
                .getString(R.string.notification_msg));

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // The action and the extra let MainActivity recognise this launch. SINGLE_TOP reuses an
        // activity already on top instead of stacking another, and NEW_TASK is required because
        // the intent starts from a service context.
        notificationIntent.setAction("fix_spider");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extra tells MainActivity to remove the spider
        notificationIntent.putExtra("bundle.removeSpider", true);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild replace the extras of the
        // same PendingIntent instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.contentIntent = pendingIntent;
        // An ongoing event cannot be swiped away while the overlay runs.
        notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);

        Notification notification = notificationBuilder.build();
        // FLAG_FOREGROUND_SERVICE is added after build, keeping whatever flags the builder already
        // set.
        notification.flags = notification.flags | Notification.FLAG_FOREGROUND_SERVICE;

        return notification;
    }

    /**
     * The first call promotes the service with startForeground. Later calls re-post under the same
     * id, 2048, so the notification changes in place, for example after a start command switches
     * to the transparent icon.
     */
    public final void startOrUpdateForeground() {
        if (foregroundStarted) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.notify(2048, buildNotification());
            }
        } else {
            startForeground(2048, buildNotification());
            foregroundStarted = true;
        }
    }

    //********************************************************************************
    //                                                                 Service Methods
    //********************************************************************************

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a change to portrait or landscape with an overlay present triggers a relayout. The
        // handler thread then recomputes all sizes from the new display.
        synchronized (lock) {
            // Reset the spider layout when the screen orientation has changed
            if (spiderLayout != null) {
                // Handle config change of portrait or landscape
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                        || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    serviceHandler.sendEmptyMessage(1);  // MSG_BEGIN_UPDATE_VIEW
                }
            }
        }
    }

    /**
     * Runs on the HandlerThread created in onCreate, so inflation, window updates and teardown
     * happen off the main thread and in message order. Message 1 creates or relays out the
     * overlay. Every other value tears it down and quits the looper, so any message queued behind
     * it is never handled.
     */
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:  // MSG_BEGIN_UPDATE_VIEW
                    int viewType;

                    // API 26 and above require TYPE_APPLICATION_OVERLAY for app overlay windows;
                    // older releases use the system overlay type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        viewType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        viewType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                    }

                    WindowManager windowManager = (WindowManager)
                            getSystemService(Context.WINDOW_SERVICE);

                    // Without a window manager nothing can be shown, so the error path runs.
                    if (windowManager == null) {
                        showErrorAndStop();
                        return;
                    }

                    Resources resources = getResources();
                    int statusBarHeight;
                    // Detect status bar height
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    // getIdentifier returns 0 when the platform dimen is missing. The fallback
                    // converts 24 dp (API 23+) or 25 dp to pixels; for example, 24 dp at density
                    // 2.75 gives ceil(66.0) = 66 px.
                    if (resourceId > 0) {
                        statusBarHeight = resources.getDimensionPixelSize(resourceId);
                    } else {
                        int statusBarHeightDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
                        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                        statusBarHeight = (int) Math.ceil(statusBarHeightDp * displayMetrics.density);
                    }

                    // Get device display dimensions
                    Display display = windowManager.getDefaultDisplay();
                    Point displaySize = new Point();
                    // getSize leaves out system decorations such as the navigation bar, while
                    // getRealSize below gives the whole panel, so their difference is the
                    // navigation bar.
                    display.getSize(displaySize);

                    // Get screen dimensions
                    Display realDisplay = windowManager.getDefaultDisplay();
                    Point realSize = new Point();
                    realDisplay.getRealSize(realSize);

                    // Example: a real size of 1080x2400 and a usable size of 1080x2274 give a
                    // bottom bar of 1080x126. If the usable width is smaller instead, the bar is
                    // at the side and is realX minus usableX wide. Equal sizes give 0x0, meaning
                    // no bar was found.
                    Point navBarSize;

                    // Get the size of the navigation bar
                    // Build Navigation bar dimensions object based on the difference
                    if (displaySize.x < realSize.x) {
                        // Landscape
                        navBarSize = new Point(realSize.x - displaySize.x, displaySize.y);
                    } else if (displaySize.y < realSize.y) {
                        // Portrait
                        navBarSize = new Point(displaySize.x, realSize.y - displaySize.y);
                    } else {
                        navBarSize = new Point();
                    }

                    // Queried again for the overlay's own size; like realSize, it holds the full
                    // panel size.
                    Display resizedDisplay = windowManager.getDefaultDisplay();
                    Point resizedSize = new Point();
                    resizedDisplay.getRealSize(resizedSize);

                    boolean isLandscape;
                    boolean isNavigationBarOnBottom;

                    // A bar wider than it is tall means portrait with the bar at the bottom;
                    // otherwise the bar is at the side and the screen counts as landscape. With
                    // the 1080x126 example, 126 < 1080 gives a bottom bar. No bar leaves both
                    // flags false.
                    if (navBarSize.y > 0 || navBarSize.x > 0) {
                        if (navBarSize.y < navBarSize.x) {
                            isLandscape = false;
                            isNavigationBarOnBottom = true;
                        } else {
                            isLandscape = true;
                            isNavigationBarOnBottom = false;
                        }
                    } else {
                        isLandscape = false;
                        isNavigationBarOnBottom = false;
                    }

                    // Setup the layout params
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        viewType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);

                    // No idea why extra dimension is needed.
                    layoutParams.width += isLandscape ?
                            statusBarHeight * 5 : 2 * statusBarHeight;
                    layoutParams.height = layoutParams.height - (isNavigationBarOnBottom ?
                            2 * statusBarHeight : 0);
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                    // Overlay window params: not focusable and not touchable, so input passes
                    // through to the apps beneath. The window is laid out over the whole screen
                    // and past its limits, and is translucent. API 31 and above also request
                    // hardware acceleration.
                    WindowManager.LayoutParams spiderLayoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            viewType, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED :
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT);

                    // The window gets the full panel size plus two status bar heights along the
                    // axis beside the bar. For example, 1080x2400 with a bottom bar and a 66 px
                    // status bar gives 1080x2532.
                    spiderLayoutParams.width = resizedSize.x + (isLandscape ? statusBarHeight * 2 : 0);
                    spiderLayoutParams.height = resizedSize.y + (isNavigationBarOnBottom
                            ? statusBarHeight * 2 : 0);
                    // Follows the orientation of whatever is beneath instead of forcing one.
                    spiderLayoutParams.screenOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_BEHIND;

                    // On API 31 and above, touches pass through a non-touchable overlay from
                    // another app only when its opacity is at most 0.8.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        spiderLayoutParams.alpha = 0.8f;
                    }

                    boolean success = false;

                    // Held while reading and replacing spiderLayout, which onConfigurationChanged
                    // reads from the main thread.
                    synchronized (lock) {
                        // The first message 1 after start or teardown inflates a new layout; later
                        // ones reuse the existing layout.
                        if (spiderLayout == null) {
                            //***** Setup spider animation *****//

                            LayoutInflater layoutInflater = (LayoutInflater)
                                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // The layout resource follows the same API 31 split as the surface
                            // fields.
                            if (layoutInflater != null ) {
                                spiderLayout = (RelativeLayout) layoutInflater.
                                        inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                                ? R.layout.activity_spider :
                                                        R.layout.activity_spider_below_api31,
                                        null);
                            }

                            // If inflation failed or the view manager reports itself released,
                            // success stays false and the error path below runs.
                            if (spiderLayout != null) {
                                spiderViewManager.bindAnimalView(spiderLayout, R.id.view_animalAnimation);

                                if (!spiderViewManager.isReleased()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        FieldSurfaceView surface = spiderViewManager.surfaceView;
                                        // Settings are copied in only on this creation path.
                                        // Values from a later start command reach the surface only
                                        // after the layout is removed and inflated again.
                                        surface.showDelayIndex = showDelayIndex;
                                        surface.showDelayUserValue = showDelayUserValue;
                                    } else {
                                        FieldSurfaceViewBelowApi31 surface =
                                                spiderViewManager.surfaceViewBelowApi31;
                                        surface.showDelayIndex = showDelayIndex;
                                        surface.showDelayUserValue = showDelayUserValue;
                                    }

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        spiderViewManager.surfaceView.setSpiderSize(animalSize);
                                    } else {
                                        spiderViewManager.surfaceViewBelowApi31.setSpiderSize(animalSize);
                                    }

                                    // BadTokenException, thrown for example when overlay
                                    // permission is missing, leaves success false.
                                    try {
                                        windowManager.addView(spiderLayout, spiderLayoutParams);
                                        success = true;
                                    } catch (WindowManager.BadTokenException ex) {
                                        // The spider can't be shown, reported below
                                    }
                                }
                            }

                            // showErrorAndStop runs while lock is still held, and its
                            // removeSpiderView takes the same lock again, which works because Java
                            // monitors are reentrant. It then clears the layout that was inflated
                            // but never shown.
                            if (!success) {
                                showErrorAndStop();
                                // Returning here skips the navigation bar listener registration
                                // below.
                                return;
                            }
                        } else if (!spiderViewManager.isReleased()) {
                            // Reset to original point
                            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)
                                    spiderViewManager.currentLayoutParams();
                            // Zero margins move the bound view back to the overlay's top-left
                            // corner before the window is relaid out.
                            layout.topMargin = 0;
                            layout.leftMargin = 0;
                            spiderViewManager.applyLayoutParams(layout);

                            // Applies the newly computed window size and flags to the window that
                            // is already attached.
                            windowManager.updateViewLayout(spiderLayout, spiderLayoutParams);
                        }

                        // Adjust the layout around the navigation bar once it is laid out
                        if (isNavigationBarOnBottom || isLandscape) {
                            // The listener receives the service and the bar position and runs
                            // after layout passes of the overlay.
                            spiderLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new NavigationBarLayoutListener(SpiderInPhoneService.this,
                                            isNavigationBarOnBottom));
                        }
                    }
                    break;

                // Any message other than 1 lands here; in practice that is 0, posted by onDestroy.
                default:
                    removeSpiderView();
                    // the stop message is the last one: end the handler thread
                    getLooper().quit();
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The view manager must exist before any message reaches the handler, which dereferences
        // it.
        spiderViewManager = new SpiderViewManager();

        SpiderInitializer.initialize(getApplicationContext());

        // Goes foreground right away with default settings; onStartCommand then refreshes the
        // notification with the chosen icon.
        startOrUpdateForeground();

        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_FOREGROUND);
        // The thread runs at foreground priority so overlay updates are not starved by background
        // work.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // onCreate runs before onStartCommand and onConfigurationChanged, so serviceHandler exists
        // by the time either posts to it.
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    /**
     * Message 0 is queued behind any pending message 1, so an overlay still being created is added
     * first and then removed.
     */
    @Override
    public void onDestroy() {
        // Removal happens asynchronously on the handler thread, after foreground has already been
        // stopped; the handler then quits its looper.
        serviceHandler.sendEmptyMessage(0); // MSG_STOP_SERVICE

        stopForeground(true);
        foregroundStarted = false;

        super.onDestroy();
    }

    // The service is starting, due to a call to startService()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent keeps the stored settings but still refreshes the notification and posts a
        // relayout.
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Keys missing from the extras fall back to 0, 15, false and 0, which differ from
                // the field initializers of 1 and 5.
                showDelayIndex = extras.getInt("spiderinphone.showdelay.index", 0);
                showDelayUserValue = extras.getInt("spiderinphone.showdelay.userValue", 15);
                transparentIcon = extras.getBoolean("spiderinphone.transparent.icon", false);
                animalSize = extras.getInt("spiderinphone.animal.size", 0);
            }
        }

        // Update foreground to show the chosen notification icon
        startOrUpdateForeground();

        // On the first start, message 1 inflates the overlay; on later starts, with a layout
        // already present, it only resets position and size.
        serviceHandler.sendEmptyMessage(1);  // MSG_BEGIN_UPDATE_VIEW

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }
}
