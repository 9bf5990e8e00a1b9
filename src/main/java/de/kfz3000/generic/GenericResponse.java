package de.kfz3000.generic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Antwort auf eine GenericRequest in der Form {"response":{...}}. Eine leere Antwort hat keine
 * Nutzdaten.
 */
public class GenericResponse
{
	public static final GenericResponse	EMPTY_RESPONSE	= new GenericResponse(null);

	private final JSONObject			response;

	public GenericResponse(JSONObject response)
	{
		this.response = response;
	}

	/**
	 * @return Die Nutzdaten oder null bei einer leeren Antwort
	 */
	public JSONObject getResponse()
	{
		return response;
	}

	public JSONObject toJSON()
	{
		return new JSONObject().put("response", response);
	}

	@Override
	public String toString()
	{
		return toJSON().toString();
	}

	/**
	 * Liest eine Antwort. Ist der Text eine Fehlerantwort ({@link GenericException#toJSON()}),
	 * wird dieser Fehler geworfen.
	 */
	public static GenericResponse parseFrom(String text) throws GenericException
	{
		GenericException error;
		try
		{
			JSONObject json = new JSONObject(text);
			if (!json.has("error"))
				return new GenericResponse(json.isNull("response") ? null : json.getJSONObject("response"));
			error = GenericException.fromJSON(json);
		}
		catch (JSONException e)
		{
			throw new GenericFormatException("Ungültige GenericResponse: " + e.getMessage(), e);
		}
		throw error;
	}
}
