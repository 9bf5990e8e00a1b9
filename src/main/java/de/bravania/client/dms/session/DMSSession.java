package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;

import de.bravania.client.Client;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.LoginSession;
import de.bravania.client.tools.smsclient.SMSSender;

import java.util.List;
import java.util.UUID;

/**
 * Die Anmeldung eines Benutzers am DMS mit den Programmen, die er darin gestartet hat. Das DMS
 * spricht die Session über ihre Session-ID an.
 */
public abstract class DMSSession
{
	private final UUID					sessionID	= UUID.randomUUID();
	private final Client				client;
	private final DMSEnvironment		dmsEnvironment;
	private final User					user;
	private final AbstractApplication	program;
	private final DMSTools				dmsTools;

	private LoginSession				loginSession;
	private String						dmsSessionID;

	/**
	 * @param user der anzumeldende Benutzer
	 * @param program das Programm, mit dem die Session gestartet wird
	 */
	protected DMSSession(Client client, DMSEnvironment dmsEnvironment, User user, AbstractApplication program)
	{
		this.client = client;
		this.dmsEnvironment = dmsEnvironment;
		this.user = user;
		this.program = program;
		this.dmsTools = new DMSTools(this);
	}

	public UUID getSessionID()
	{
		return sessionID;
	}

	/**
	 * @return nach der Anmeldung der Benutzer der LoginSession (mit seinen Rechten), davor der
	 *         anzumeldende Benutzer
	 */
	public User getUser()
	{
		if (loginSession != null)
		{
			return loginSession.getUser();
		}
		return user;
	}

	/**
	 * @return die LoginSession der Anmeldung, null vor der Anmeldung
	 */
	public LoginSession getLoginSession()
	{
		return loginSession;
	}

	public DMSEnvironment getDMSEnvironment()
	{
		return dmsEnvironment;
	}

	public DMSTools getDmsTools()
	{
		return dmsTools;
	}

	public AbstractApplication getProgram()
	{
		return program;
	}

	/**
	 * @return die Programme, die in dieser Session laufen
	 */
	public List<AbstractApplication> getRunningApplications()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public SMSSender createSMSSender()
	{
		return new SMSSender(getLoginSession(), client.getServerEngine());
	}

	/**
	 * Das DMS meldet das Fenster eines laufenden Programms.
	 */
	public void setWindowHandleForApplication(AbstractApplication application, WinDef.HWND windowHandle)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Das DMS meldet, dass das Fenster eines laufenden Programms geschlossen wird.
	 */
	public void windowClosingForApplication(AbstractApplication application)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @param dmsSessionID die Session-ID, unter der das DMS selbst diese Session führt
	 */
	public void setDmsSessionID(String dmsSessionID)
	{
		this.dmsSessionID = dmsSessionID;
	}

	/**
	 * Übernimmt das Ergebnis einer (erneuten) Anmeldung am DMS-Server.
	 */
	public void setLoginResult(LoginResult loginResult)
	{
		this.loginSession = loginResult.loginSession();
	}
}
