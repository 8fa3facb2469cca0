/*
 * Robolectric tests that drive MainActivity through the first-run welcome dialog, saved settings,
 * the overlay-permission round trip, the custom-delay checks and the return path after the spider
 * ran. Before each test, the PreferenceStore and AdsPrefs singletons are set to null, so the next
 * start(...) has to create them again, as a fresh process would. preferences() reads through the
 * store that start(...) created, so it is called only after a start. Dialog checks read the latest
 * dialog shown, so each one follows right after the step that opens that dialog.
 */
package com.tornemex.spiderinphone.ispider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.ads.AdsPrefs;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void newProcess() {
        PreferenceStore.instance = null;
        AdsPrefs.instance = null;
    }

    /**
     * setup() takes the activity through create, start, resume and visible with the given intent;
     * a null intent gives a plain start with no extras.
     */
    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Only works when the latest dialog is an AlertDialog; its title is the text the assertions
     * compare.
     */
    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the caller asserts on
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences preferences() {
        // Only valid after a start has rebuilt PreferenceStore.instance.
        return PreferenceStore.instance.preferences;
    }

    @Test
    public void firstStartShowsTheWelcomeDialog() {
        MainActivity activity = start(null);
        assertEquals(activity.getString(R.string.dialog_info_welcome), dialogTitle());
        // The default of true means the check passes only if false was actually written, not
        // merely left unset.
        assertFalse(preferences().getBoolean("spiderinphone.fisrtAppRun", true));
    }

    @Test
    public void settingsAreKeptAndShownOnTheNextStart() {
        // A controller is kept, not just the activity, so the lifecycle can be finished below
        // before the second start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((RadioGroup) activity.findViewById(R.id.rg_group)).check(R.id.rg_10sec);
        ((CheckBox) activity.findViewById(R.id.checkbox_noticon)).setChecked(true);
        SeekBar size = activity.findViewById(R.id.sb_animalZoom);
        AnimalZoomPreview preview = activity.findViewById(R.id.iv_zoomPreview);
        size.setProgress(50);
        // The preview follows the seek bar at once: progress 50 gives 1.5 times baseScale, e.g. a
        // base of 2.0 previews at 3.0, while the stored size is still 0.
        assertEquals(1.5f * preview.baseScale, preview.zoomScale, 1e-4f);
        assertEquals(0, preferences().getInt("spiderinphone.animalSize", 0));
        // The size is saved only when tracking stops, so the test fires onStopTrackingTouch
        // itself; setProgress alone left the preference at 0.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        // Running pause, stop and destroy lets anything the activity writes during those steps
        // reach the preferences before the restart.
        controller.pause().stop().destroy();

        // Nulling the store again forces the second start to read every value back from the
        // preferences.
        PreferenceStore.instance = null;
        MainActivity again = start(null);
        assertTrue(((RadioButton) again.findViewById(R.id.rg_10sec)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_noticon)).isChecked());
        assertEquals(50, ((SeekBar) again.findViewById(R.id.sb_animalZoom)).getProgress());
        AnimalZoomPreview shownPreview = again.findViewById(R.id.iv_zoomPreview);
        // The restored progress must drive the preview as well, not just the seek bar.
        assertEquals(1.5f * shownPreview.baseScale, shownPreview.zoomScale, 1e-4f);
    }

    @Test
    public void startAsksForTheOverlayPermissionThenStartsTheSpider() {
        // With overlay permission off, onClickStart shows the first-time permission dialog instead
        // of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        activity.onClickStart(null);
        assertEquals(activity.getString(R.string.draw_over_apps_permission_title_first_time), dialogTitle());
        ImageView image = ShadowDialog.getLatestDialog().findViewById(R.id.permission_image);
        assertEquals(R.drawable.permission_image_11, shadowOf(image.getDrawable()).getCreatedFromResId());
        clickPositive();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The positive button opens the system overlay settings; its request code 546 is what the
        // result below is delivered under.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.intent.getAction());
        assertEquals(546, settings.requestCode);

        // Canceled and still without permission: after the main looper advances 500 ms, the plain
        // permission dialog shows and no service starts.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.draw_over_apps_permission_title), dialogTitle());
        assertNull(shadow.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is still RESULT_CANCELED, so the service starting here shows the
        // activity checks the permission itself, not the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent service = shadow.getNextStartedService();
        assertEquals(SpiderInPhoneService.class.getName(), service.getComponent().getClassName());
        // On a first run the extras carry the defaults: delay index 0, 15 user seconds, no
        // transparent icon and size 0.
        assertEquals(0, service.getIntExtra("spiderinphone.showdelay.index", -1));
        assertEquals(15, service.getIntExtra("spiderinphone.showdelay.userValue", -1));
        assertFalse(service.getBooleanExtra("spiderinphone.transparent.icon", true));
        assertEquals(0, service.getIntExtra("spiderinphone.animal.size", -1));
        // Once the service starts, the activity also sends the user to the home screen.
        assertTrue(shadow.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void customDelayIsTakenFrom0To600AndTheThirdRefusalResetsItTo15() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start(null);
        ((RadioGroup) activity.findViewById(R.id.rg_group)).check(R.id.rg_custom);
        // 0 and 600 are the accepted ends of the range; each start passes the typed number on as
        // the userValue extra.
        for (String taken : new String[] {"0", "600"}) {
            activity.delayEditText.setText(taken);
            activity.onClickStart(null);
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(Integer.parseInt(taken), service.getIntExtra("spiderinphone.showdelay.userValue", -1));
        }
        // 601, an empty field and -1 are each refused with the incorrect-time dialog and no
        // service; after the third refusal the field and the stored value return to 15.
        for (String refused : new String[] {"601", "", "-1"}) {
            activity.delayEditText.setText(refused);
            activity.onClickStart(null);
            assertNull(shadowOf(activity).getNextStartedService());
            assertEquals(activity.getString(R.string.settings_incorrect_usertime_time), dialogTitle());
        }
        assertEquals("15", activity.delayEditText.getText().toString());
        assertEquals(15, preferences().getInt("spiderinphone.showdelay.user", 0));
    }

    @Test
    public void returnStopsTheSpiderAndAsksForARatingThenChecksForAnAdThenOffersMoreApps() {
        // A first start creates the store and shows the welcome once, so the starts below reach
        // the return path.
        start(null);
        // Set as a press of the start button would set it, so the next start is handled as a
        // return while the spider runs.
        preferences().edit().putBoolean("spiderinphone.buttonStartPressed", true).commit();
        MainActivity rate = start(null);
        // That return stops SpiderInPhoneService and shows the rating dialog, titled with the app
        // name.
        assertEquals(SpiderInPhoneService.class.getName(),
                shadowOf(rate).getNextStoppedService().getComponent().getClassName());
        assertEquals(rate.getString(R.string.app_name), dialogTitle());
        clickPositive();
        assertTrue(preferences().getBoolean("spiderinphone.isRated", false));
        // Accepting marks the app as rated and opens a link ending in ?id= plus the package name.
        assertTrue(shadowOf(rate).getNextStartedActivity().getData().toString().endsWith("?id=" + rate.getPackageName()));

        // The bundle.removeSpider extra, which the notification tap also sends, shows the loading
        // view and arms the ad timer.
        MainActivity adCheck = start(new Intent().putExtra("bundle.removeSpider", true));
        assertEquals(View.VISIBLE, adCheck.loadingView.getVisibility());
        assertTrue(adCheck.adTimer != null);

        preferences().edit().putLong("spiderinphone.lastTimeAd", System.currentTimeMillis()).commit();
        // With lastTimeAd set to now, the same intent shows the more-apps dialog rather than the
        // ad check.
        MainActivity moreApps = start(new Intent().putExtra("bundle.removeSpider", true));
        assertEquals(moreApps.getString(R.string.more_title), dialogTitle());
    }
}
