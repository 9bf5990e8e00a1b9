package de.renvofen.commons;

import org.json.JSONObject;

/**
 * Lesen von Werten, die fehlen oder JSON-null sein dürfen.
 */
public class JSONUtils
{
	public static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue)
	{
		return json == null ? defaultValue : json.optBoolean(key, defaultValue);
	}

	/**
	 * @return der Wert als Text oder null, wenn er fehlt oder JSON-null ist
	 */
	public static String getStringOrNull(JSONObject json, String key)
	{
		return json == null ? null : json.optString(key, null);
	}

	/**
	 * @return der Wert als Zahl (auch aus einem Text) oder null, wenn er fehlt, JSON-null oder keine Zahl ist
	 */
	public static Integer getIntOrNull(JSONObject json, String key)
	{
		return json == null ? null : json.optIntegerObject(key, null);
	}

	/**
	 * @see #getIntOrNull(JSONObject, String)
	 */
	public static Integer getIntegerOrNull(JSONObject json, String key)
	{
		return getIntOrNull(json, key);
	}

	/**
	 * @return das Objekt oder null, wenn der Wert fehlt oder kein Objekt ist
	 */
	public static JSONObject getJSONObjectOrNull(JSONObject json, String key)
	{
		return json == null ? null : json.optJSONObject(key);
	}
}
