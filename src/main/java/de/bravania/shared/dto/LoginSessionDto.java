/*
 * Login session of a workstation as known to the server. parseLoginSessionInfo reads an optional
 * name, an optional employee through EmployeeDto and a list of application sessions through
 * ApplicationSessionDto, and toJSON writes the same structure back. Both are package-private and
 * are called by ClientSessionDto for each entry of its loginSessions.
 */
package de.bravania.shared.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eine auf dem Server bekannte Login-Sitzung eines Arbeitsplatzes.
 */
public class LoginSessionDto
{
	private static final String			KEY_NAME					= "name";
	private static final String			KEY_EMPLOYEE				= "employee";
	private static final String			KEY_APPLICATION_SESSIONS	= "applicationSessions";

	private String						name;
	private EmployeeDto					employee;
	/**
	 * Starts empty, so a missing array still yields a usable list.
	 */
	private List<ApplicationSessionDto>	applicationSessions			= new ArrayList<>();

	static LoginSessionDto parseLoginSessionInfo(JSONObject json)
	{
		LoginSessionDto loginSession = new LoginSessionDto();
		loginSession.name = json.optString(KEY_NAME, null);
		// optJSONObject returns null for an absent or non-object value, and the employee then
		// stays null.
		JSONObject employee = json.optJSONObject(KEY_EMPLOYEE);
		if (employee != null)
			loginSession.employee = EmployeeDto.parseEmployee(employee);
		JSONArray applicationSessions = json.optJSONArray(KEY_APPLICATION_SESSIONS);
		if (applicationSessions != null)
		{
			for (int i = 0; i < applicationSessions.length(); i++)
			{
				// A malformed element throws inside ApplicationSessionDto and aborts this login
				// session and the client parse around it.
				loginSession.applicationSessions.add(ApplicationSessionDto.parseApplicationSessionInfo(applicationSessions.getJSONObject(i)));
			}
		}
		return loginSession;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return der Mitarbeiter oder null, wenn die Anmeldung keinem Mitarbeiter zugeordnet ist
	 */
	public EmployeeDto getEmployee()
	{
		return employee;
	}

	public List<ApplicationSessionDto> getApplicationSessions()
	{
		// Returns the internal list, not a copy.
		return applicationSessions;
	}

	JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(KEY_NAME, name);
		// Skipped when null, so parsing this output again also yields no employee.
		if (employee != null)
			json.put(KEY_EMPLOYEE, employee.toJSON());
		JSONArray applicationSessionArray = new JSONArray();
		for (ApplicationSessionDto applicationSession : applicationSessions)
		{
			applicationSessionArray.put(applicationSession.toJSON());
		}
		// Always written, possibly as an empty array.
		json.put(KEY_APPLICATION_SESSIONS, applicationSessionArray);
		return json;
	}
}
