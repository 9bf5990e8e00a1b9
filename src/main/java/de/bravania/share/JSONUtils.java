package de.bravania.share;

import org.json.JSONObject;

/**
 * Lesezugriffe auf JSONObject mit Vorgabewert: fehlt der Schlüssel oder ist er JSON-null, wird
 * der Vorgabewert geliefert.
 */
public class JSONUtils extends de.renvofen.commons.JSONUtils
{
	private JSONUtils()
	{
	}

	public static boolean getBoolean(JSONObject object, String key, boolean defaultValue)
	{
		return object.optBoolean(key, defaultValue);
	}

	public static int getInt(JSONObject object, String key, int defaultValue)
	{
		return object.optInt(key, defaultValue);
	}

	public static String getString(JSONObject object, String key, String defaultValue)
	{
		return object.optString(key, defaultValue);
	}
}
