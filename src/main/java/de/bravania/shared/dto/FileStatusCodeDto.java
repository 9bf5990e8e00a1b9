/*
 * File status code reported by a Cobol application. It is set once through the constructor and
 * never parsed here; toJSON only serialises it into a flat object with the time as epoch
 * milliseconds.
 */
package de.bravania.shared.dto;

import java.util.Date;

import org.json.JSONObject;

/**
 * Ein Datei-Statuscode, den eine Cobol-Anwendung gemeldet hat (FILESTATUSCODE).
 */
public class FileStatusCodeDto
{
	private static final String	KEY_APPLICATION_ID	= "applicationId";
	private static final String	KEY_TIME			= "time";
	private static final String	KEY_STATUS_A		= "statusA";
	private static final String	KEY_STATUS_B		= "statusB";
	private static final String	KEY_DATEI			= "datei";
	private static final String	KEY_PROGRAMM_NAME	= "programmName";

	private final int			applicationID;
	/**
	 * Must be non-null by the time toJSON runs, because toJSON calls getTime on it.
	 */
	private final Date			time;
	private final String		statusA;
	private final String		statusB;
	private final String		datei;
	private final String		programmName;

	/**
	 * @param statusB null, wenn kein zweiter Statuscode gemeldet wurde
	 */
	public FileStatusCodeDto(int applicationID, Date time, String statusA, String statusB, String datei, String programmName)
	{
		this.applicationID = applicationID;
		this.time = time;
		this.statusA = statusA;
		this.statusB = statusB;
		this.datei = datei;
		this.programmName = programmName;
	}

	public int getApplicationID()
	{
		return applicationID;
	}

	public String getStatusA()
	{
		return statusA;
	}

	public String getStatusB()
	{
		return statusB;
	}

	public String getDatei()
	{
		return datei;
	}

	public String getProgrammName()
	{
		return programmName;
	}

	/**
	 * Zeit in Millisekunden seit 1970; fehlende Werte entfallen.
	 */
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		json.put(KEY_APPLICATION_ID, applicationID);
		// getTime gives milliseconds since the epoch, so a time one second after it is written as
		// 1000.
		json.put(KEY_TIME, time.getTime());
		json.put(KEY_STATUS_A, statusA);
		// A null statusB, or any other null text, removes its key, because org.json drops null
		// values; this is how missing values are left out.
		json.put(KEY_STATUS_B, statusB);
		json.put(KEY_DATEI, datei);
		json.put(KEY_PROGRAMM_NAME, programmName);
		return json;
	}
}
