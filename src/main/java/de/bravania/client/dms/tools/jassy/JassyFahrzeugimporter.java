package de.bravania.client.dms.tools.jassy;

import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;

/**
 * Importiert Fahrzeuge aus den Jassy-Dateien mit dem angegebenen Dateinamen-Praefix
 */
public class JassyFahrzeugimporter
{
	private LoginSession loginSession;

	private ServerEngine serverEngine;

	private DMSEnvironment dmsEnvironment;

	/** Praefix der zu importierenden Dateien */
	private String filenamePrefix;

	public static JassyFahrzeugimporter getInstance(LoginSession loginSession, ServerEngine serverEngine, DMSEnvironment dmsEnvironment, String filenamePrefix)
	{
		return new JassyFahrzeugimporter(loginSession, serverEngine, dmsEnvironment, filenamePrefix);
	}

	private JassyFahrzeugimporter(LoginSession loginSession, ServerEngine serverEngine, DMSEnvironment dmsEnvironment, String filenamePrefix)
	{
		this.loginSession = loginSession;
		this.serverEngine = serverEngine;
		this.dmsEnvironment = dmsEnvironment;
		this.filenamePrefix = filenamePrefix;
	}

	/** Startet den Import */
	public void startImport() throws JassyException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
