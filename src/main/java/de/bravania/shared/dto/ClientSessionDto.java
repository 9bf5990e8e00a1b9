/*
 * Workstation connected to the server, holding its login sessions, which in turn hold employee and
 * application session data. parseClientSessionInfo builds this tree from JSON by handing each
 * array element to LoginSessionDto, and toJSON walks the same tree back. The text fields are
 * optional and stay null when absent.
 */
package de.bravania.shared.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ein am Server angemeldeter Arbeitsplatz mit seinen Login- und Anwendungssitzungen.
 */
public class ClientSessionDto
{
	private static final String		KEY_CLIENT_UUID		= "clientUUID";
	private static final String		KEY_CLIENT_NAME		= "clientName";
	private static final String		KEY_HOST_NAME		= "hostName";
	private static final String		KEY_LOGIN_SESSIONS	= "loginSessions";

	private String					clientUUID;
	private String					clientName;
	private String					hostName;
	/**
	 * Starts empty, so JSON without loginSessions yields an empty list rather than null, and
	 * toJSON can iterate without a check.
	 */
	private List<LoginSessionDto>	loginSessions		= new ArrayList<>();

	public static ClientSessionDto parseClientSessionInfo(JSONObject json)
	{
		ClientSessionDto clientSession = new ClientSessionDto();
		// The null default makes an absent key give null instead of an empty string.
		clientSession.clientUUID = json.optString(KEY_CLIENT_UUID, null);
		clientSession.clientName = json.optString(KEY_CLIENT_NAME, null);
		clientSession.hostName = json.optString(KEY_HOST_NAME, null);
		JSONArray loginSessions = json.optJSONArray(KEY_LOGIN_SESSIONS);
		if (loginSessions != null)
		{
			for (int i = 0; i < loginSessions.length(); i++)
			{
				// getJSONObject throws JSONException if an element is not an object, so one
				// malformed entry aborts the whole parse.
				clientSession.loginSessions.add(LoginSessionDto.parseLoginSessionInfo(loginSessions.getJSONObject(i)));
			}
		}
		return clientSession;
	}

	public String getClientUUID()
	{
		return clientUUID;
	}

	/**
	 * @return der konfigurierte Name des Arbeitsplatzes oder null
	 */
	public String getClientName()
	{
		return clientName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public List<LoginSessionDto> getLoginSessions()
	{
		// Returns the internal list itself, so entries a caller adds become part of this object
		// and of later toJSON output.
		return loginSessions;
	}

	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// org.json drops a key whose value is null, so a null field is left out and parsing the
		// output yields null again.
		json.put(KEY_CLIENT_UUID, clientUUID);
		json.put(KEY_CLIENT_NAME, clientName);
		json.put(KEY_HOST_NAME, hostName);
		JSONArray loginSessionArray = new JSONArray();
		for (LoginSessionDto loginSession : loginSessions)
		{
			loginSessionArray.put(loginSession.toJSON());
		}
		// The array is always written, even when it is empty.
		json.put(KEY_LOGIN_SESSIONS, loginSessionArray);
		return json;
	}
}
