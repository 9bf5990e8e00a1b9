package de.bravania.client.dms;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.EngineException;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.cobol.CobolEngine;
import de.bravania.client.dms.cobol.DMSServerCobolEngine;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.DMSSessionContext;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.share.Utils;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.license.LicenseException;
import de.bravania.starter.StarterParams;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die DMS-Installation, mit der der Client arbeitet: Programmpfad, Cobol-Laufzeitumgebung und ihre
 * Konfiguration, sowie die laufenden DMS-Sessions.
 */
public class DMSEnvironment extends AbstractEngine
{
	private static final Logger LOG = LoggerFactory.getLogger(DMSEnvironment.class);

	/** So lange wartet eine Anmeldung nach dem Start des Clients auf die Verbindung zum DMS-Server (ms) */
	private static final long			SERVER_TIMEOUT		= 15000;

	private final CobolEnvironmentType	cobolEnvironmentType;
	private final File					basePath;
	private final File					configFile;
	private final DMSSessionContext		dmsSessionContext	= new DMSSessionContext();
	private final AtomicInteger			threadNumbers		= new AtomicInteger();

	private Client						client;
	private CobolEngine					cobolEngine;

	/**
	 * @param cobolEnvironmentType die Cobol-Laufzeitumgebung der Installation
	 * @param basePath der Programmpfad des DMS
	 * @param configFile die Konfigurationsdatei der Cobol-Laufzeitumgebung (cblconfi bzw.
	 *            iscobol.properties)
	 */
	public DMSEnvironment(CobolEnvironmentType cobolEnvironmentType, File basePath, File configFile) throws IOException, LicenseException
	{
		this.cobolEnvironmentType = cobolEnvironmentType;
		this.basePath = basePath;
		this.configFile = configFile;
	}

	public void setClient(Client client)
	{
		this.client = client;
	}

	/**
	 * Erzeugt und startet die Cobol-Engine der Installation.
	 */
	@Override
	public void startEngine() throws EngineException
	{
		setEngineState(EngineState.STARTING);
		cobolEngine = new DMSServerCobolEngine();
		cobolEngine.initEngine(this);
		cobolEngine.startEngine();
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException
	{
		setEngineState(EngineState.STOPPING);
		// die Programme enden mit dem Client
		try
		{
			for (DMSSession dmsSession : getRunningSessions())
			{
				dmsSession.stopApplications(1, wait);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		if (cobolEngine != null)
		{
			cobolEngine.shutdownEngine(wait);
		}
		setEngineState(EngineState.STOPPED);
	}

	public File getBasePath()
	{
		return basePath;
	}

	public File getConfigFile()
	{
		return configFile;
	}

	/**
	 * @return das Verzeichnis der Konfigurationsdatei; dort liegen auch clientConfig.prop und
	 *         GLOBAL_TRACE
	 */
	public File getConfigPath()
	{
		return configFile.getAbsoluteFile().getParentFile();
	}

	/**
	 * @return das tmp-Verzeichnis im Programmpfad, über das Client und DMS Dateien austauschen
	 */
	public File getTmpPath()
	{
		return new File(basePath, "tmp");
	}

	/**
	 * Zeigt den Anmeldedialog für das Hauptmenü und kehrt sofort zurück. Solange der Dialog offen
	 * ist, hält er eine Lifecycle-Referenz des Clients.
	 */
	public void startApplication() throws DMSException
	{
		waitForServer();
		List<CompanyDto> companies = getCompanies();
		client.getLifecycleService().incrementLifecycleReference();
		SwingUtilities.invokeLater(() -> new LoginDialog(this, companies, client.getLifecycleService()).setVisible(true));
	}

	/**
	 * Meldet den Benutzer ohne Dialog an und startet das Programm. Ohne Programm (null) wird das
	 * Hauptmenü gestartet. Kehrt zurück, sobald der Prozess des Programms läuft.
	 */
	public void startApplication(User user, AbstractApplication application) throws DMSException
	{
		waitForServer();
		if (application == null)
		{
			application = DMSApplication.Hauptmenü;
		}
		LOG.info("Starte " + application.getName() + " für " + user.getKuerzel());
		if (application == DMSApplication.Hauptmenü)
		{
			new MainDMSSession(client, this, user).start();
		}
		else
		{
			new LegacyDMSSession(client, this, user, application).start();
		}
	}

	/**
	 * Wartet nach dem Start des Clients, bis die Verbindung zum DMS-Server besteht (höchstens
	 * SERVER_TIMEOUT); besteht sie danach nicht, scheitert die Anmeldung am DMS-Server.
	 */
	private void waitForServer() throws DMSException
	{
		try
		{
			client.getServerEngine().waitForConnection(SERVER_TIMEOUT);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new DMSException("Das Warten auf den DMS-Server wurde unterbrochen", e);
		}
	}

	/**
	 * Erzeugt den Prozess eines Programms: die Kommandozeile der Cobol-Laufzeitumgebung, der
	 * Programmpfad als Arbeitsverzeichnis, Port des Controller-Sockets (DMSCLIENT_PORT) und
	 * Session-ID (DMSCLIENT_SESSIONID) in der Umgebung.
	 */
	public ApplicationSession createApplicationSession(DMSSession dmsSession, AbstractApplication application)
	{
		int threadNumber = threadNumbers.incrementAndGet();
		ApplicationSession applicationSession = new ApplicationSession(client, dmsSession.getLoginSession(), application, threadNumber,
				createCommandLine(application, threadNumber), basePath);
		Map<String, String> environment = new HashMap<>();
		environment.put("DMSCLIENT_PORT", Integer.toString(client.getControllerEngine().getLocalPort()));
		environment.put("DMSCLIENT_SESSIONID", dmsSession.getSessionID().toString());
		StarterParams startParams = client.getStartParams();
		if (cobolEnvironmentType == CobolEnvironmentType.ACUCobol && startParams != null && startParams.getACUTrace() != null)
		{
			environment.put("FILE_TRACE", startParams.getACUTrace());
		}
		applicationSession.setAdditionalENVs(environment);
		return applicationSession;
	}

	/**
	 * ISCobol: &lt;base&gt;/bin/iscrun(.exe) -c &lt;config&gt; &lt;Programm&gt;. ACUCobol:
	 * &lt;base&gt;/wrun32.exe -c &lt;config&gt; [-d] [-le &lt;Tracedatei&gt;] &lt;Programm&gt;; -d mit
	 * --acuDebugger, die Tracedatei mit --acutrace im Verzeichnis von --acutracepath (CLIENTBASEPATH
	 * oder ohne Angabe: das Roaming-Verzeichnis des Clients).
	 */
	String[] createCommandLine(AbstractApplication application, int threadNumber)
	{
		List<String> command = new ArrayList<>();
		StarterParams startParams = client.getStartParams();
		if (cobolEnvironmentType == CobolEnvironmentType.ACUCobol)
		{
			command.add(new File(basePath, "wrun32.exe").getAbsolutePath());
			command.add("-c");
			command.add(configFile.getAbsolutePath());
			if (startParams != null && startParams.isACUDebugger())
			{
				command.add("-d");
			}
			if (startParams != null && startParams.getACUTrace() != null)
			{
				String tracePath = startParams.getACUTracePath();
				File traceDirectory = tracePath == null || "CLIENTBASEPATH".equals(tracePath) ? client.getRoamingBasePathDirectory() : new File(tracePath);
				command.add("-le");
				command.add(new File(traceDirectory, "acutrace_" + application.getProgramObject() + "_" + threadNumber + ".log").getAbsolutePath());
			}
		}
		else
		{
			command.add(new File(new File(basePath, "bin"), Utils.isWindowsOS() ? "iscrun.exe" : "iscrun").getAbsolutePath());
			command.add("-c");
			command.add(configFile.getAbsolutePath());
		}
		command.add(application.getProgramObject());
		return command.toArray(new String[0]);
	}

	/**
	 * @return die laufende Session mit dieser Session-ID, oder null
	 */
	public DMSSession getDMSSessionBySessionID(String sessionID)
	{
		for (DMSSession dmsSession : getRunningSessions())
		{
			if (dmsSession.getSessionID().toString().equals(sessionID))
			{
				return dmsSession;
			}
		}
		return null;
	}

	/**
	 * @return das laufende Programm mit dieser Thread-Nummer (DMSCLIENT_THREAD_ID), oder null
	 */
	public ApplicationSession getApplicationSessionByThreadId(int threadNumber)
	{
		for (DMSSession dmsSession : getRunningSessions())
		{
			ApplicationSession applicationSession = dmsSession.getApplicationSessionByThreadId(threadNumber);
			if (applicationSession != null)
			{
				return applicationSession;
			}
		}
		return null;
	}

	public DMSSessionContext getDmsSessionContext()
	{
		return dmsSessionContext;
	}

	public Collection<DMSSession> getRunningSessions()
	{
		return dmsSessionContext.getRunningSessions();
	}

	/**
	 * @return die Firmen des DMS, wie sie der DMS-Server liefert
	 */
	public List<CompanyDto> getCompanies() throws DMSException
	{
		try
		{
			return client.getServerEngine().callGetFirmen();
		}
		catch (RemoteException e)
		{
			throw new DMSException("Die Firmen konnten nicht vom DMS-Server geladen werden: " + e.getLocalizedMessage(), e);
		}
	}
}
