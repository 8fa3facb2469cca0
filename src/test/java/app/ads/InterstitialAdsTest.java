/*
 * Robolectric tests of the interstitial flow, from parsing and caching the ad list to showing the
 * ad screen and reporting its result. Before each test, RequestTask is pointed at a loopback
 * HttpServer that queues every request body and answers 200, and an 8x8 PNG is written whose file
 * URI serves as the ad image. The static preference singletons are cleared first. Requests are
 * read back through nextRequest, and asynchronous work is waited on by idling the main looper.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tornemex.ads.interstitial.InterstitialActivity;
import com.tornemex.spiderinphone.ispider.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer adServer;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        // Cleared so that no instance left by an earlier test is reused.
        PreferenceStore.instance = null;
        AdsPrefs.instance = null;
        // Port 0 lets the system choose a free port, which is read back for serverUrl; the
        // response has length -1, meaning no body.
        adServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adServer.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        adServer.start();
        RequestTask.serverUrl = "http://127.0.0.1:" + adServer.getAddress().getPort() + "/";

        File image = folder.newFile("ad.png");
        // A blank but real PNG, so the image can be decoded from the file URI the entries use.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", image);
        imageUrl = image.toURI().toString();
    }

    @After
    public void tearDown() {
        // Reset so the static URL does not keep pointing at the stopped server.
        RequestTask.serverUrl = null;
        adServer.stop(0);
    }

    private String entry(String playPackage) {
        // Only gppackage varies; ampackage and sspackage are fixed, and the image URL is put under
        // two keys, the empty one and hspackage.
        return "{\"\":\"" + imageUrl + "\",\"gppackage\":\"" + playPackage
                + "\",\"ampackage\":\"am.x\",\"sspackage\":\"ss.x\",\"hspackage\":\"" + imageUrl + "\"}";
    }

    private String list(int version, String... entries) {
        // For example, list(1, e) gives {"version":1,"interstitial":[e]}.
        return "{\"version\":" + version + ",\"interstitial\":[" + String.join(",", entries) + "]}";
    }

    private void cacheList(String json, long time) {
        // The stored time decides freshness: the tests use the current time for a fresh list and
        // 25 hours back for a stale one.
        AdsPrefs.getInstance(RuntimeEnvironment.getApplication()).prefs.edit()
                .putString("AdsInterstitial.json", json).putLong("AdsInterstitial.jsonTime", time).commit();
    }

    /** The next request of the action; loads that overlap may send other ADREQUESTs between. */
    private JSONObject nextRequest(String action) throws Exception {
        JSONObject request;
        do {
            // poll gives null after 5 s, and building a JSONObject from null then throws, so a
            // missing request ends the test instead of waiting forever.
            request = new JSONObject(requests.poll(5, TimeUnit.SECONDS));
        } while (!request.getString("ACTION").equals(action));
        return request;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, with the main looper idled each round so posted
        // work runs; the last assert fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** MainActivity after a return, with the house ad of a cached list loaded and its ADREQUEST sent. */
    private ActivityController<MainActivity> startWithAd() throws Exception {
        // A fetch time of now keeps the cached list fresh, and the Play package differs from the
        // app's own.
        cacheList(list(1, entry("com.other.game")), System.currentTimeMillis());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("bundle.removeSpider", true)).create();
        // PreferenceStore.instance exists only after create() has run, so the rated flag is
        // written between create and start.
        PreferenceStore.instance.preferences.edit().putBoolean("spiderinphone.isRated", true).commit();
        controller.start().resume().visible();
        InterstitialAds ads = controller.get().interstitialManager;
        waitFor(ads::hasAd);
        // Loading the ad sends an ADREQUEST that names the ad's package.
        assertEquals("com.other.game", nextRequest("ADREQUEST").getString("PACKAGE_NAME_AD"));
        return controller;
    }

    @Test
    public void parseKeepsWellFormedEntriesOfAVersionAboveZeroAndSkipsThisApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAds ads = new InterstitialAds(activity, "test");
        // Text that is not JSON and a list of version 0 both leave adItems null.
        ads.parseAds("not json");
        assertNull(ads.adItems);
        ads.parseAds(list(0, entry("com.other.game")));
        assertNull(ads.adItems);
        // Of the three entries only the one holding just gppackage is dropped, so this app's own
        // entry stays in adItems; index and state both end at 1.
        ads.parseAds(list(3, "{\"gppackage\":\"no.url\"}", entry(activity.getPackageName()), entry("com.other.game")));
        assertEquals(2, ads.adItems.size());
        assertEquals(1, ads.index);
        assertEquals(1, ads.state);
    }

    @Test
    public void aStaleListIsDownloadedAndItsFailureNotified() throws Exception {
        // A fetch time 25 hours back makes construction start a downloader; once it ends, adItems
        // is still null and showWhenReady has been reset.
        cacheList(list(1, entry("com.other.game")), System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAds ads = new InterstitialAds(activity, "test");
        // Set while the download is still running, so the test can see its end clear the flag.
        ads.showWhenReady = true;
        assertTrue(ads.downloader != null);
        waitFor(() -> ads.downloader == null);
        assertNull(ads.adItems);
        assertFalse(ads.showWhenReady);
    }

    @Test
    public void aCachedListLoadsTheAdImageThenHoldsTheAdAndRequestsIt() throws Exception {
        InterstitialAds ads = startWithAd().get().interstitialManager;
        assertEquals(imageUrl, ads.imageUrl);
        assertEquals(4, ads.state);
    }

    @Test
    public void afterAReturnTheTimerShowsTheHouseAdOnceTheActivityIsResumed() throws Exception {
        ActivityController<MainActivity> controller = startWithAd();
        MainActivity activity = controller.get();
        // The cover is up while the activity runs; after the pause the timer hides it but only
        // marks the show as pending, and no screen is started yet.
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        controller.pause();
        waitFor(() -> activity.interstitialManager.showPending);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        controller.resume();
        // Resuming starts InterstitialActivity for a result with request code 48484, the code
        // later fed to onActivityResult.
        ShadowActivity.IntentForResult adScreen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InterstitialActivity.class.getName(), adScreen.intent.getComponent().getClassName());
        assertEquals(48484, adScreen.requestCode);
    }

    @Test
    public void laterInTheRateDialogShowsTheAdWhoseResultCountsTheShowAndReportsTheClick() throws Exception {
        MainActivity activity = startWithAd().get();
        InterstitialAds ads = activity.interstitialManager;
        // The negative button of dialog 2 leads to the ad screen being started, taken from the
        // started intent below.
        activity.showDialog(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent adIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is replayed into a real InterstitialActivity, so the tap's store link
        // and its result can be checked.
        InterstitialActivity adScreen = Robolectric.buildActivity(InterstitialActivity.class, adIntent).setup().get();
        adScreen.adImage.performClick();
        assertEquals("market://details?id=com.other.game", shadowOf(adScreen).getNextStartedActivity().getDataString());
        assertEquals(Activity.RESULT_OK, shadowOf(adScreen).getResultCode());

        // The ad screen's own result, fed back, counts one show, sends ADIMPREANDCLICK for the
        // clicked package and stores the time of the ad.
        activity.onActivityResult(48484, Activity.RESULT_OK, shadowOf(adScreen).getResultIntent());
        assertEquals(1, ads.shownCount);
        assertEquals("com.other.game", nextRequest("ADIMPREANDCLICK").getString("PACKAGE_NAME_AD"));
        assertTrue(PreferenceStore.instance.preferences.getLong("spiderinphone.lastTimeAd", 0) > 0);

        // A result with no data intent still leaves state at 4.
        activity.onActivityResult(48484, Activity.RESULT_OK, null);
        assertEquals(4, ads.state);
    }

    @Test
    public void ironSourceFailuresAndClosingLoadTheHouseAdAndOpeningRecordsTheTime() throws Exception {
        MainActivity activity = startWithAd().get();
        InterstitialAds ads = activity.interstitialManager;
        // With currentAd cleared, both the ironSource show failure and its close move state to 2;
        // state is set back to 1 between them so the second move can be seen.
        ads.currentAd = null;
        activity.onInterstitialAdShowFailed(null);
        assertEquals(2, ads.state);
        ads.state = 1;
        activity.onInterstitialAdClosed();
        assertEquals(2, ads.state);
        // Opening alone is enough to record lastTimeAd.
        activity.onInterstitialAdOpened();
        assertTrue(PreferenceStore.instance.preferences.getLong("spiderinphone.lastTimeAd", 0) > 0);
    }
}
