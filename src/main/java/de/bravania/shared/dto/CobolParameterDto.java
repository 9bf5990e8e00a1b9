/*
 * Parameters of a Cobol program run through the server. parseCobolParameter turns a JSON array
 * into an array of DTOs in the same order, and toJSON writes one element back with the same type
 * and value keys.
 */
package de.bravania.shared.dto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ein Parameter eines über den Server ausgeführten Cobol-Programms. Der Typ ist "string" oder "int",
 * der Wert wird immer als Text übertragen.
 */
public class CobolParameterDto
{
	private static final String	KEY_TYPE	= "type";
	private static final String	KEY_VALUE	= "value";

	private String				type;
	private String				value;

	public static CobolParameterDto[] parseCobolParameter(JSONArray json)
	{
		// The result is sized from the JSON array, so an empty array gives an empty result, not
		// null.
		CobolParameterDto[] cobolParameters = new CobolParameterDto[json.length()];
		for (int i = 0; i < cobolParameters.length; i++)
		{
			JSONObject parameter = json.getJSONObject(i);
			cobolParameters[i] = new CobolParameterDto();
			// getString requires both keys in every element; one missing key throws JSONException,
			// and no partial array is returned.
			cobolParameters[i].type = parameter.getString(KEY_TYPE);
			cobolParameters[i].value = parameter.getString(KEY_VALUE);
		}
		return cobolParameters;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(KEY_TYPE, type);
		json.put(KEY_VALUE, value);
		return json;
	}
}
