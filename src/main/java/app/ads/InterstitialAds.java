/*
 * Manages one rotating interstitial ad: it builds an ad list from JSON cached in AdsPrefs for up
 * to a day or downloaded by ConfigDownloader when stale, preloads the chosen entry's image with
 * Glide, and shows it in InterstitialActivity. The constructor starts either parseAds or the
 * download, and onPostExecute caches the text before calling parseAds. parseAds fills adItems,
 * picks a start position with selectIndex and calls loadAd if it was requested too early. loadAd
 * marks an ad ready only once Glide delivers the image, and only then can show launch the
 * activity. The list position, list version and fetch time persist in shared preferences, and each
 * parseAds failure clears the fetch time so the next instance downloads again.
 */
package app.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tornemex.ads.interstitial.InterstitialActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtils;

public class InterstitialAds implements RequestTask.RequestCallback
{
	/**
	 * Sent as AD_NAME in each ad request built by buildRequestJson.
	 */
	public final String adName;
	public final Activity activity;
	public final AdsPrefs adPrefs;

	/**
	 * The json and jsonTime keys match the ones AdsPrefs writes, so both classes share those
	 * entries.
	 */
	private static final String InterstitialAds_listIndex = "AdsInterstitial.listIndex";
	private static final String InterstitialAds_json = "AdsInterstitial.json";
	private static final String InterstitialAds_jsonTime = "AdsInterstitial.jsonTime";
	private static final String InterstitialAds_lastVersion = "AdsInterstitial.lastVersion";

	/**
	 * Position in adItems of the ad to load, restored from preferences so the rotation carries
	 * over between instances; selectIndex stores it back.
	 */
	public int index;

	/**
	 * EMPTY until a list parses, INITIALIZED after parseAds, AD_LOADED while the image fetch runs,
	 * AD_READY once Glide delivers it, AD_DISPLAYED after show starts the activity.
	 */
	private static final int STATE_EMPTY = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_AD_LOADED = 2;
	public static final int STATE_AD_READY = 4;
	private static final int STATE_AD_DISPLAYED = 5;
	public int state = STATE_EMPTY;

	public AdItem currentAd;
	public String imageUrl;

	public ArrayList<AdItem> adItems;
	public boolean isTablet;

	public AdListener listener;

	/**
	 * Set when loadAd runs before adItems exists; parseAds then calls loadAd itself, and
	 * notifyError clears the flag.
	 */
	public boolean showWhenReady;
	/**
	 * Set by show when an ad is ready but showActivity is false.
	 */
	public boolean showPending;
	public boolean showActivity;

	public int shownCount;

	/**
	 * @param adName name sent with the ad requests
	 */
	@SuppressWarnings("deprecation")
	public InterstitialAds(Activity activity, String adName)
	{
		this.activity = activity;
		this.adPrefs = AdsPrefs.getInstance(activity);

		CApp.Init(activity, "", "" + "", "" + "");
		this.adName = adName;

		index = adPrefs.prefs.getInt(InterstitialAds_listIndex, 0);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float density = activity.getResources().getDisplayMetrics().density;
		// For example, 1200x1920 px at density 2 gives 600x960 dp; the smaller side, 600, is not
		// above 600, so the device counts as a phone.
		float realWidthDp = displayMetrics.widthPixels / density;
		float realHeightDp = displayMetrics.heightPixels / density;
		isTablet = Math.min((int)realWidthDp, (int)realHeightDp) > 600;

		boolean useCachedList = false;

		// the cached list is used for one day
		long jsonTime = adPrefs.prefs.getLong(InterstitialAds_jsonTime, 0);
		// 24*60*60*1000 is 86,400,000 ms and fits in an int; a stored time of 0 means never
		// fetched or invalidated by a failed parse.
		if (jsonTime != 0 && (System.currentTimeMillis() - jsonTime) <= 24 * 60 * 60 * 1000)
			useCachedList = true;

		if (useCachedList)
			parseAds(adPrefs.prefs.getString(InterstitialAds_json, ""));
		else
		{
			// Prevents a second download while one is still running; parseAds and a failed
			// download reset it to null.
			if (downloader == null)
			{
				downloader = new ConfigDownloader();
				downloader.execute("" + "");
			}
		}
	}

	public void setShownCount(int shownCount)
	{
		this.shownCount = shownCount;
	}

	public boolean hasAd()
	{
		return currentAd != null;
	}

	public void loadAd()
	{
		// server json with list not ready, try after is ready
		if (adItems == null)
			showWhenReady = true;
		else
		{
			// currentAd is cleared so hasAd stays false until the new image has arrived.
			state = STATE_AD_LOADED;
			currentAd = null;
			imageUrl = null;

			// Guards against an index stored for a longer, older list.
			if (index < 0 || index >= adItems.size())
				index = 0;

			final AdItem item = adItems.get(index);

			// Phone portrait is the default. Landscape prefers the tablet landscape image on
			// tablets, then the small landscape image; portrait tablets prefer the tablet portrait
			// image. A missing variant falls back to the default.
			String loadedUrl = item.phonePortUrl;

			boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			if (isLandscape)
			{
				if (isTablet && item.tabletLandUrl != null)
					loadedUrl = item.tabletLandUrl;
				else if (item.phoneLandSmallUrl != null)
					loadedUrl = item.phoneLandSmallUrl;
			}
			else if (isTablet)
			{
				if (item.tabletPortUrl != null)
					loadedUrl = item.tabletPortUrl;
			}

			// Glide.with throws for a destroyed activity, so loading stops here.
			if (activity == null || activity.isDestroyed() || activity.isFinishing())
				return;

			// loadedUrl is reassigned above, so the anonymous listener needs this final copy.
			final String loadUrl = loadedUrl;
			// preload the image; the ad is ready once it has been fetched
			Glide.with(activity).load(loadedUrl).listener(new RequestListener<Drawable>()
			{
				@Override
				public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
				{
					// Glide may pass no exception
					notifyError(e != null ? e.getMessage() : "image load failed: " + model);
					// Returning false keeps Glide's default handling; state stays AD_LOADED and
					// hasAd stays false.
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean
						isFirstResource)
				{
					// Only here does the ad become showable, with the URL that actually loaded.
					state = STATE_AD_READY;
					currentAd = item;
					imageUrl = loadUrl;

					// Reports the ready ad to the server as ADREQUEST with placement 2; this
					// object receives the task's callbacks.
					RequestTask adTask = new RequestTask(activity, InterstitialAds.this);
					adTask.execute(buildRequestJson("ADREQUEST", activity.getPackageName(), item.appPackage, adName, 2));
					return false;
				}
			}).submit();
		}
	}

	public final void parseAds(String json)
	{
		JSONObject jsonRoot;
		try
		{
			jsonRoot = new JSONObject(json);
		}
		catch (JSONException e)
		{
			notifyError("json new JSONObject error");
			SharedPreferences.Editor editor = adPrefs.prefs.edit();
			editor.putLong(InterstitialAds_jsonTime, 0);
			editor.commit();
			jsonRoot = null;
		}

		if (jsonRoot != null)
		{
			// A missing version stays -1 and falls into the invalid-version branch.
			int version = -1;
			try
			{
				version = jsonRoot.getInt("version");
			}
			catch (JSONException e)
			{
			}
			if (version > 0)
			{
				// With a stored 3 and a list at version 4, index resets to 0 and 4 is stored; on
				// the very first list (stored -1) the restored index is kept.
				int lastVersion = adPrefs.prefs.getInt(InterstitialAds_lastVersion, -1);
				if (version > lastVersion)
				{
					// a newer list starts from its first ad, which selectIndex stores below
					if (lastVersion != -1)
						index = 0;
					SharedPreferences.Editor editor = adPrefs.prefs.edit();
					editor.putInt(InterstitialAds_lastVersion, version);
					editor.commit();
				}

				JSONArray list = null;
				try
				{
					list = jsonRoot.getJSONArray("interstitial");
				}
				catch (JSONException e)
				{
					Log.i("J4FBanner", "json.getJSONArra error");
				}

				// Cleared first so a failed parse leaves no list from an earlier call.
				adItems = null;
				if (list != null)
				{
					adItems = new ArrayList<>();
					// Each entry is parsed separately, so one bad entry drops only itself.
					for (int i = 0; i < list.length(); ++i)
					{
						try
						{
							JSONObject item = list.getJSONObject(i);

							String name = item.getString("");
							String phonePortUrl = JsonUtils.getStringOrNull("", item);
							String phoneLandUrl = JsonUtils.getStringOrNull("interLandS", item);
							String tabletLandUrl = JsonUtils.getStringOrNull("interLandL", item);
							String gpPackage = item.getString("gppackage");
							String amPackage = item.getString("ampackage");
							String ssPackage = item.getString("sspackage");
							String hsPackage = item.getString("hspackage");
							String bckColorStr = JsonUtils.getStringOrNull("", item);
							// Black is used when the colour is missing or Color.parseColor rejects
							// it.
							int bckColor = Color.BLACK;
							if (bckColorStr != null)
								try
								{
									bckColor = Color.parseColor(bckColorStr);
								}
								catch (Exception e)
								{
								}
							adItems.add(new AdItem(name, phonePortUrl, phoneLandUrl, tabletLandUrl, bckColor, gpPackage, amPackage,
									ssPackage, hsPackage));
						}
						catch (JSONException ex)
						{
							// malformed entries are skipped
						}
					}
				}

				// Clearing the fetch time makes the next instance download instead of reusing this
				// list; the return skips selectIndex, which needs a non-empty list.
				if (adItems == null || adItems.size() == 0)
				{
					if (adItems == null)
						notifyError("banners list returns null");
					else
						notifyError("banners to display size is " + adItems.size());

					SharedPreferences.Editor editor = adPrefs.prefs.edit();
					editor.putLong(InterstitialAds_jsonTime, 0);
					editor.commit();
					return;
				}

				selectIndex(index);
				state = STATE_INITIALIZED;
				// Completes a loadAd call that arrived before the list was ready.
				if (showWhenReady)
				{
					showWhenReady = false;
					loadAd();
				}
			}
			else
			{
				notifyError("Banner list version is " + version);
				SharedPreferences.Editor editor = adPrefs.prefs.edit();
				editor.putLong(InterstitialAds_jsonTime, 0);
				editor.commit();
			}
		}
		else
		{
			notifyError("json new JSONObject returns null");
			SharedPreferences.Editor editor = adPrefs.prefs.edit();
			editor.putLong(InterstitialAds_jsonTime, 0);
			editor.commit();
		}
		downloader = null;
	}

	public final void selectIndex(int index)
	{
		// An out-of-range position wraps to the first entry.
		if (index < 0 || index > adItems.size() - 1)
			index = 0;

		// skip the entries that advertise this app itself
		AdItem selectIt = adItems.get(index);
		// checked caps the search at one pass: with 3 entries that all match this app, the loop
		// stops after 3 steps back on the starting entry.
		int checked = 0;
		while (checked < adItems.size() && (selectIt.appPackage != null && selectIt.appPackage.compareTo(activity.getPackageName()) == 0 ||
				selectIt.marketPackage != null && selectIt.marketPackage.compareTo(activity.getPackageName()) == 0 ||
				selectIt.samsungPackage != null && selectIt.samsungPackage.compareTo(activity.getPackageName()) == 0))
		{
			++checked;
			++index;
			if (index > adItems.size() - 1)
				index = 0;
			selectIt = adItems.get(index);
		}
		// Stored so the next instance starts from the same ad.
		SharedPreferences.Editor editor = adPrefs.prefs.edit();
		editor.putInt(InterstitialAds_listIndex, index);
		editor.commit();
		this.index = index;
	}

	public void show()
	{
		if (activity.isFinishing())
			return;
		if (hasAd())
		{
			if (activity.isFinishing())
				return;
			if (showActivity)
			{
				// Passes the image URL, store packages and background colour for
				// InterstitialActivity to render.
				Intent in = new Intent(activity, InterstitialActivity.class);
				in.putExtra("", imageUrl);
				in.putExtra("extra_gpPackage", currentAd.appPackage);
				in.putExtra("extra_amPackage", currentAd.marketPackage);
				in.putExtra("extra_ssPackage", currentAd.samsungPackage);
				in.putExtra("", currentAd.hsPackage);
				in.putExtra("extra_bckColor", currentAd.bckColor);
				// The host activity receives the result in onActivityResult with request code
				// 48484.
				activity.startActivityForResult(in, 48484);
				state = STATE_AD_DISPLAYED;
			}
			else
				showPending = true;
		}
	}

	/**
	 * Returns null if any put throws JSONException.
	 */
	public String buildRequestJson(String action, String packageName, String packageAd, String adName, int mode)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("VERSION", 1);
			json.put("ACTION", action);
			json.put("PACKAGE_NAME", packageName);
			json.put("PACKAGE_NAME_AD", packageAd);
			json.put("AD_NAME", adName);
			json.put("AD_PLACEMENT", mode);
		}
		catch (JSONException e)
		{
			return null;
		}
		return json.toString();
	}

	@Override
	public void notifyError(String message)
	{
		// Only clears the pending request, so a later list or load does not show an ad by itself;
		// RequestTask also reports through this callback.
		if (showWhenReady)
		{
			showWhenReady = false;
		}
	}

	public ConfigDownloader downloader;

	public class ConfigDownloader extends AsyncTask<String, Void, String>
	{
		public HttpURLConnection urlConnection;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public String doInBackground(String... args)
		{

			StringBuilder result = new StringBuilder();

			URL url = null;
			try
			{
				// The first argument is the list URL; a malformed one ends the task with null.
				url = new URL(args[0]);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return null;
			}

			try
			{
				urlConnection = (HttpURLConnection)url.openConnection();
				// Waits at most 10 s to connect and 15 s between reads before an IOException ends
				// the download.
				urlConnection.setReadTimeout(15000 /*milliseconds*/);
				urlConnection.setConnectTimeout(10000 /* milliseconds */);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			try
			{
				// Any status other than 200 yields null, which onPostExecute treats as an error.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));

					String line;
					// Lines are joined without separators, which leaves the JSON structure intact.
					while ((line = reader.readLine()) != null)
					{
						result.append(line);
					}
					return result.toString();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection is released on success, failure and non-200 responses alike.
				urlConnection.disconnect();
			}
			return null;
		}

		@Override
		public void onPostExecute(String jsonStr)
		{
			// Null covers a bad URL, connection failure or non-200 status; an empty body counts as
			// an error too.
			boolean error = jsonStr == null || jsonStr.length() <= 0;
			if (error)
			{
				downloader = null;
				notifyError("error while downloading from server =|" + jsonStr + "|");
			}
			else
			{
				// The time and text are saved before parsing; if parsing fails, parseAds clears
				// the time again so the cache is not reused.
				adPrefs.putLastJSONTime();
				adPrefs.putJSON(jsonStr);
				parseAds(jsonStr);
			}
		}
	}
}
