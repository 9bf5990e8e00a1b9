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
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Die DMS-Installation, mit der der Client arbeitet: Programmpfad, Cobol-Laufzeitumgebung und ihre
 * Konfiguration, sowie die laufenden DMS-Sessions.
 */
public class DMSEnvironment extends AbstractEngine
{
	private final CobolEnvironmentType	cobolEnvironmentType;
	private final File					basePath;
	private final File					configFile;
	private final DMSSessionContext		dmsSessionContext	= new DMSSessionContext();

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
	 * Zeigt den Anmeldedialog.
	 */
	public void startApplication() throws DMSException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Meldet den Benutzer ohne Dialog an und startet das Programm. Ohne Programm (null) wird das
	 * Hauptmenü gestartet.
	 */
	public void startApplication(User user, AbstractApplication application) throws DMSException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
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
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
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
