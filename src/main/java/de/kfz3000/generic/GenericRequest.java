/*
 * Models a request to a target module and converts it to and from the JSON shape given in the
 * class comment. parseFrom reads text into a request, requireParameter checks one params entry,
 * and toJSON/toString write the request back out. params and header start as empty objects, so
 * callers can read and add to them without null checks.
 */
package de.kfz3000.generic;

import org.json.JSONException;
import org.json.JSONObject;

import de.kfz3000.ErrorCode;

/**
 * Generische Anfrage an ein Modul (target) mit Methode und Parametern. Als JSON:
 * {"target":"...","method":"...","params":{...},"destination":"...","header":{...}};
 * destination und header sind optional.
 */
public class GenericRequest
{
	/**
	 * The target is fixed at construction; with the one-argument constructor, method stays null
	 * until setMethod is called.
	 */
	private final String	target;
	private String			method;
	private JSONObject		params	= new JSONObject();
	private String			destination;
	private JSONObject		header	= new JSONObject();

	public GenericRequest(String target)
	{
		this.target = target;
	}

	public GenericRequest(String target, String method)
	{
		this.target = target;
		this.method = method;
	}

	public static GenericRequest build(String target, String method, JSONObject params)
	{
		GenericRequest request = new GenericRequest(target, method);
		request.setParams(params);
		return request;
	}

	/**
	 * Liest eine Anfrage, wie sie {@link #toJSON()} erzeugt. target und method sind Pflicht.
	 */
	public static GenericRequest parseFrom(String text) throws GenericFormatException
	{
		try
		{
			JSONObject json = new JSONObject(text);
			// getString throws a JSONException when target or method is missing, and the catch
			// below turns it into a GenericFormatException.
			GenericRequest request = new GenericRequest(json.getString("target"), json.getString("method"));
			// isNull is true both for an absent key and for an explicit JSON null, so in either
			// case the empty default object is kept.
			if (!json.isNull("params"))
				request.params = json.getJSONObject("params");
			// Because the fallback is null, an absent destination stays null.
			request.destination = json.optString("destination", null);
			if (!json.isNull("header"))
				request.header = json.getJSONObject("header");
			return request;
		}
		catch (JSONException e)
		{
			throw new GenericFormatException("Ungültige GenericRequest: " + e.getMessage(), e);
		}
	}

	/**
	 * Wirft PARAMETER_MISSING, wenn der Parameter fehlt oder null ist
	 */
	public static void requireParameter(JSONObject params, String key) throws GenericException
	{
		// This covers both a missing key and a JSON null value; the exception message is just the
		// key name.
		if (params.isNull(key))
			throw new GenericException(ErrorCode.PARAMETER_MISSING, key);
	}

	public String getTarget()
	{
		return target;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @return Die Parameter, nie null
	 */
	public JSONObject getParams()
	{
		return params;
	}

	public void setParams(JSONObject params)
	{
		// Replacing null with an empty object keeps the promise that getParams never returns null.
		this.params = params != null ? params : new JSONObject();
	}

	public void put(String key, Object value)
	{
		// org.json removes the key when value is null, so putting null deletes an existing
		// parameter.
		params.put(key, value);
	}

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	/**
	 * @return Den Wert des Zusatz-Headers oder null
	 */
	public String getExtraHeader(String name)
	{
		return header.optString(name, null);
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put("target", target);
		json.put("method", method);
		json.put("params", params);
		// org.json drops a key whose value is null, so a null destination or method is left out of
		// the output entirely.
		json.put("destination", destination);
		// The header is written only when it has entries, so a request with no extra headers has
		// no header key.
		if (!header.isEmpty())
			json.put("header", header);
		return json;
	}

	@Override
	public String toString()
	{
		return toJSON().toString();
	}
}
