package utils;

import org.json.JSONObject;

public final class JsonUtils
{
	/**
	 * @return the string under key, or null when there is none
	 */
	public static String getStringOrNull(String key, JSONObject json)
	{
		return json.isNull(key) ? null : json.optString(key);
	}
}
