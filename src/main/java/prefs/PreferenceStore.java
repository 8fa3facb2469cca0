package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the shared preferences that every setting of the app is kept in.
 */
public class PreferenceStore
{
	public static PreferenceStore instance;
	public final SharedPreferences preferences;

	public PreferenceStore(Context context)
	{
		preferences = context.getSharedPreferences("spiderinphone", Context.MODE_PRIVATE);
	}
}
