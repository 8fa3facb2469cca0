/*
 * Stores the interstitial ad list JSON and the time it was saved in a private SharedPreferences
 * file, reached through one shared instance; InterstitialAds reads these same keys to decide
 * whether the cached list is still fresh.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsPrefs
{
	public static AdsPrefs instance;
	public final SharedPreferences prefs;

	public AdsPrefs(Context context)
	{
		prefs = context.getSharedPreferences("Ads.sharedName", Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context creates the instance; later calls return it and ignore the
	 * context they pass.
	 */
	public static AdsPrefs getInstance(Context context)
	{
		if (instance == null)
			instance = new AdsPrefs(context);

		return instance;
	}

	private static final String InterstitialAds_json = "AdsInterstitial.json";
	private static final String InterstitialAds_jsonTime = "AdsInterstitial.jsonTime";

	public void putLastJSONTime()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(InterstitialAds_jsonTime, System.currentTimeMillis());
		editor.commit();
	}

	public void putJSON(String json)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(InterstitialAds_json, json);
		editor.commit();
	}
}
