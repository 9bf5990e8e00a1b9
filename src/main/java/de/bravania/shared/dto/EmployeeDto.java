/*
 * Employee as sent by the server in JSON. parseEmployee reads one object, and both the array
 * overload and parseMitarbeiter reuse it. toJSON writes the same four keys back, and getFullName
 * builds a display name from the optional name parts.
 */
package de.bravania.shared.dto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ein Mitarbeiter, wie ihn der Server als JSON liefert.
 */
public class EmployeeDto
{
	private static final String	KEY_ID				= "id";
	private static final String	KEY_COMPANY_CODE	= "companyCode";
	private static final String	KEY_FIRST_NAME		= "firstName";
	private static final String	KEY_LAST_NAME		= "lastName";

	private int					id;
	private int					companyCode;
	private String				firstName;
	private String				lastName;

	public static EmployeeDto parseEmployee(JSONObject json)
	{
		EmployeeDto employee = new EmployeeDto();
		// id and companyCode are required, so a missing one throws JSONException; missing names
		// just stay null.
		employee.id = json.getInt(KEY_ID);
		employee.companyCode = json.getInt(KEY_COMPANY_CODE);
		employee.firstName = json.optString(KEY_FIRST_NAME, null);
		employee.lastName = json.optString(KEY_LAST_NAME, null);
		return employee;
	}

	public static EmployeeDto[] parseEmployee(JSONArray json)
	{
		EmployeeDto[] employees = new EmployeeDto[json.length()];
		for (int i = 0; i < employees.length; i++)
		{
			employees[i] = parseEmployee(json.getJSONObject(i));
		}
		return employees;
	}

	/**
	 * Wie {@link #parseEmployee(JSONObject)}, aber aus dem JSON-Text des Login-Ergebnisses.
	 */
	public static EmployeeDto parseMitarbeiter(String json)
	{
		// Malformed text throws JSONException from the JSONObject constructor.
		return parseEmployee(new JSONObject(json));
	}

	public int getId()
	{
		return id;
	}

	public int getCompanyCode()
	{
		return companyCode;
	}

	/**
	 * @return "Vorname Nachname", fehlende Teile entfallen
	 */
	public String getFullName()
	{
		// Examples: ("", "Muster") gives "Muster"; (null, null) gives ""; ("Max", "") gives "Max";
		// ("Max", "Muster") gives "Max Muster".
		if (firstName == null || firstName.isEmpty())
			return lastName != null ? lastName : "";
		if (lastName == null || lastName.isEmpty())
			return firstName;
		return firstName + " " + lastName;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(KEY_ID, id);
		json.put(KEY_COMPANY_CODE, companyCode);
		// org.json leaves out null names, which matches the null that optString returns for them
		// when parsing.
		json.put(KEY_FIRST_NAME, firstName);
		json.put(KEY_LAST_NAME, lastName);
		return json;
	}
}
