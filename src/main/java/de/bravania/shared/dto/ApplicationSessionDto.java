/*
 * Server-side pair of ids for one application session. parseApplicationSessionInfo and toJSON use
 * the same two keys, so each undoes the other. Both are package-private and are used by
 * LoginSessionDto for its applicationSessions array.
 */
package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Eine auf dem Server bekannte Anwendungssitzung innerhalb einer Login-Sitzung.
 */
public class ApplicationSessionDto
{
	private static final String	KEY_SESSION_ID		= "sessionId";
	private static final String	KEY_APPLICATION_ID	= "applicationId";

	private int					sessionId;
	private int					applicationId;

	static ApplicationSessionDto parseApplicationSessionInfo(JSONObject json)
	{
		ApplicationSessionDto applicationSession = new ApplicationSessionDto();
		// getInt requires both keys; a missing or non-numeric value throws JSONException, which
		// aborts parsing of the whole enclosing login session.
		applicationSession.sessionId = json.getInt(KEY_SESSION_ID);
		applicationSession.applicationId = json.getInt(KEY_APPLICATION_ID);
		return applicationSession;
	}

	public int getSessionId()
	{
		return sessionId;
	}

	public int getApplicationId()
	{
		return applicationId;
	}

	JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(KEY_SESSION_ID, sessionId);
		json.put(KEY_APPLICATION_ID, applicationId);
		return json;
	}
}
