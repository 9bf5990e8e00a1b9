package de.bravania.client.dms.session;

import com.sun.jna.platform.win32.WinDef;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.PreLoginConditionException;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.LicenseException;
import de.bravania.client.dms.tools.DMSTools;
import de.bravania.client.dms.tools.subaru.asp.ASPConnectorPane;
import de.bravania.client.server.LoginResult;
import de.bravania.client.server.LoginSession;
import de.bravania.client.tools.smsclient.SMSSender;
import de.bravania.shared.dto.CompanyDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Anmeldung eines Benutzers am DMS mit den Programmen, die er darin gestartet hat. Das DMS
 * spricht die Session über ihre Session-ID an. Solange ein Programm der Session läuft, hält sie eine
 * Lifecycle-Referenz des Clients; endet das letzte, meldet sie sich ab.
 */
public abstract class DMSSession implements ApplicationSessionListener
{
	private static final Logger				LOG						= LoggerFactory.getLogger(DMSSession.class);

	private final UUID						sessionID				= UUID.randomUUID();
	private final Client					client;
	private final DMSEnvironment			dmsEnvironment;
	private final User						user;
	private final AbstractApplication		program;
	private final DMSTools					dmsTools;
	private final List<ApplicationSession>	applicationSessions		= new CopyOnWriteArrayList<>();

	private LoginSession					loginSession;
	private String							dmsSessionID;
	private boolean							closed;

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

	/**
	 * Meldet den Benutzer am DMS-Server an und startet das Programm der Session. Hat der Benutzer den Subaru-ASP-Connector auf
	 * "Automatisch anmelden" gestellt, öffnet er sich und meldet sich an.
	 */
	public void start() throws DMSException
	{
		client.getLifecycleService().incrementLifecycleReference();
		try
		{
			client.checkPreLoginConditions();
			CompanyDto firma = user instanceof KFZUser ? ((KFZUser) user).getFirma() : null;
			setLoginResult(client.getServerEngine().callLogin(user.getKuerzel(), user.getPassword(), firma, program.getUid(), getLoginUUID()));
		}
		catch (PreLoginConditionException e)
		{
			client.getLifecycleService().decrementLifecycleReference();
			throw new DMSException("Die Anmeldung ist nicht möglich: " + e.getLocalizedMessage(), e);
		}
		catch (AuthenticationException e)
		{
			client.getLifecycleService().decrementLifecycleReference();
			throw new DMSException("Die Anmeldung wurde abgelehnt: " + e.getLocalizedMessage(), e);
		}
		catch (LicenseException e)
		{
			client.getLifecycleService().decrementLifecycleReference();
			throw new DMSException("Die Lizenz erlaubt die Anmeldung nicht: " + e.getLocalizedMessage(), e);
		}
		catch (RemoteException e)
		{
			client.getLifecycleService().decrementLifecycleReference();
			throw new DMSException("Fehler bei der Anmeldung am DMS-Server: " + e.getLocalizedMessage(), e);
		}
		LOG.info("Angemeldet: " + getUser() + " mit " + program + ", LoginSession " + loginSession.getSessionId() + ", Session " + sessionID);
		dmsEnvironment.getDmsSessionContext().addSession(this);
		client.getMessageEngine().loginSessionStarted(loginSession);
		try
		{
			startApplicationSession(program, loginSession.getApplicationSessionId());
		}
		catch (IOException e)
		{
			// die Abmeldung folgt in applicationStopped
			throw new DMSException("Das Programm " + program.getName() + " konnte nicht gestartet werden: " + e.getLocalizedMessage(), e);
		}
		ASPConnectorPane.startIfAutologin(client, loginSession);
	}

	/**
	 * @return die Session-ID, mit der sich die Session am DMS-Server anmeldet, null ohne
	 */
	protected UUID getLoginUUID()
	{
		return null;
	}

	/**
	 * Startet den Prozess eines Programms in dieser Session und wartet, bis er läuft.
	 */
	protected void startApplicationSession(AbstractApplication application, int applicationSessionId) throws IOException
	{
		ApplicationSession applicationSession;
		synchronized (this)
		{
			if (closed)
			{
				throw new IOException("Die Session ist bereits beendet");
			}
			applicationSession = dmsEnvironment.createApplicationSession(this, application);
			applicationSession.setApplicationSessionId(applicationSessionId);
			applicationSession.addApplicationSessionListener(this);
			applicationSessions.add(applicationSession);
		}
		applicationSession.start();
		applicationSession.waitUntilStart();
	}

	/**
	 * Meldet das Ende eines Programms dem DMS-Server. Nach dem letzten Programm wird die Session
	 * abgemeldet und gibt ihre Lifecycle-Referenz frei.
	 */
	@Override
	public void applicationStopped(ApplicationSession applicationSession, Date start, int stopReason, int exitCode, Process process, IOException exceptionDuringStart)
	{
		LOG.info(applicationSession.getApplication() + " beendet, Exit-Code " + exitCode + ", Grund " + stopReason);
		if (exitCode != 0 && exceptionDuringStart == null)
		{
			LOG.warn("Ausgabe von " + applicationSession.getApplication() + ":" + System.lineSeparator() + applicationSession.getOutput());
		}
		try
		{
			client.getServerEngine().callApplicationClose(loginSession, applicationSession.getApplicationSessionId(), stopReason);
		}
		catch (RemoteException e)
		{
			LOG.error("Das Ende von " + applicationSession.getApplication() + " konnte nicht an den DMS-Server gemeldet werden", e);
		}
		synchronized (this)
		{
			applicationSessions.remove(applicationSession);
			if (!applicationSessions.isEmpty())
			{
				return;
			}
			closed = true;
		}
		try
		{
			client.getServerEngine().callLogout(loginSession);
		}
		catch (RemoteException e)
		{
			LOG.error("Die Abmeldung der LoginSession " + loginSession.getSessionId() + " ist fehlgeschlagen", e);
		}
		dmsEnvironment.getDmsSessionContext().removeSession(this);
		LOG.info("Abgemeldet: LoginSession " + loginSession.getSessionId() + ", Session " + sessionID);
		client.getLifecycleService().decrementLifecycleReference();
	}

	public Client getClient()
	{
		return client;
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
	 * Bricht die Programme dieser Session ab, z.B. wenn der Client beendet wird.
	 *
	 * @param wait ob auf das Ende der Programme (und damit auf Abmeldung am Server) gewartet wird
	 */
	public void stopApplications(int stopReason, boolean wait) throws InterruptedException
	{
		for (ApplicationSession applicationSession : applicationSessions)
		{
			applicationSession.stopThread(stopReason);
			if (wait)
			{
				applicationSession.join(10000);
			}
		}
	}

	/**
	 * @return die Programme, die in dieser Session laufen
	 */
	public List<AbstractApplication> getRunningApplications()
	{
		List<AbstractApplication> applications = new ArrayList<>();
		for (ApplicationSession applicationSession : applicationSessions)
		{
			applications.add(applicationSession.getApplication());
		}
		return applications;
	}

	/**
	 * @return das laufende Programm mit dieser Thread-Nummer (DMSCLIENT_THREAD_ID), oder null
	 */
	public ApplicationSession getApplicationSessionByThreadId(int threadNumber)
	{
		for (ApplicationSession applicationSession : applicationSessions)
		{
			if (applicationSession.getThreadNumber() == threadNumber)
			{
				return applicationSession;
			}
		}
		return null;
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
		for (ApplicationSession applicationSession : applicationSessions)
		{
			if (applicationSession.getApplication() == application)
			{
				applicationSession.setWindowHandle(windowHandle);
				return;
			}
		}
		LOG.warn("Fenster gemeldet, aber " + application + " läuft nicht in der Session " + sessionID);
	}

	/**
	 * Das DMS meldet, dass das Fenster eines laufenden Programms geschlossen wird: sein Handle gilt
	 * nicht mehr.
	 */
	public void windowClosingForApplication(AbstractApplication application)
	{
		for (ApplicationSession applicationSession : applicationSessions)
		{
			if (applicationSession.getApplication() == application)
			{
				applicationSession.setWindowHandle(null);
				return;
			}
		}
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
		if (loginResult.loginInfos() != null)
		{
			setDmsSessionID(loginResult.loginInfos().getDmsSessionId());
		}
		// running programs go on under the new login: the first with the application session the login
		// opened, every further one with an application session started for it
		boolean first = true;
		for (ApplicationSession applicationSession : applicationSessions)
		{
			applicationSession.setLoginSession(loginSession);
			try
			{
				applicationSession.setApplicationSessionId(first ? loginSession.getApplicationSessionId()
						: client.getServerEngine().callApplicationStart(loginSession, applicationSession.getApplication().getUid()));
			}
			catch (RemoteException e)
			{
				LOG.error("Der Start von " + applicationSession.getApplication().getName() + " wurde nach der erneuten Anmeldung nicht angenommen", e);
			}
			first = false;
		}
	}
}
