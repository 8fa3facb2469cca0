/* Stand-in for an ad network's start-up call (its SDK can't be had here): it does nothing. */
package app.ads;

import android.app.Activity;

public class CApp
{
	public static void Init(Activity activity, String appId, String key, String secret)
	{
	}
}
