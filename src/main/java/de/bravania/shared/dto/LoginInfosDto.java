package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Zusatzinformationen des Servers zu einem Login des Hauptmenüs.
 */
public class LoginInfosDto
{
	private static final String	KEY_DMS_SESSION_ID	= "dmsSessionId";

	private String				dmsSessionId;

	public static LoginInfosDto parseDMSSession(String json)
	{
		LoginInfosDto loginInfos = new LoginInfosDto();
		loginInfos.dmsSessionId = new JSONObject(json).getString(KEY_DMS_SESSION_ID);
		return loginInfos;
	}

	/**
	 * @return die Session-ID des DMS (wie bei SETDMSSESSION)
	 */
	public String getDmsSessionId()
	{
		return dmsSessionId;
	}
}
