package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.shared.config.Configuration;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;

import java.io.IOException;

import org.json.JSONArray;

/**
 * Basis der Einstellungsdialoge eines Servermoduls, z.B. "M015". Die Konfiguration des Moduls
 * wird vom DMSServer geladen und dorthin gespeichert.
 */
public abstract class AbstractDynamicServiceSettings
{
	protected Client		client;
	protected LoginSession	loginSession;
	private final String	moduleId;

	public AbstractDynamicServiceSettings(Client client, LoginSession loginSession, String moduleId)
	{
		this.client = client;
		this.loginSession = loginSession;
		this.moduleId = moduleId;
	}

	/**
	 * Zeigt den Dialog und kehrt erst nach dessen Schließen zurück.
	 */
	public abstract void startSettings(StandardDialog owner) throws SettingsException;

	/**
	 * Baut aus den Eingaben die zu speichernde Konfiguration.
	 */
	protected abstract Configuration getConfigFromUI();

	/**
	 * Wertet die Rückmeldungen des DMSServers aus. Jeder Eintrag hat "key", "result" (1: Neustart
	 * erforderlich, -1: Fehler) und optional "message".
	 */
	protected abstract void handleServerReturn(Configuration newConfig, JSONArray resultEntries);

	/**
	 * Lädt die Konfiguration des Moduls vom DMSServer.
	 */
	protected Configuration loadConfiguration(Class<?> parameterClass) throws ServiceException, GenericException, IOException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Speichert die Konfiguration aus getConfigFromUI auf dem DMSServer.
	 */
	protected DynamicServiceSettingsReturn saveSettings() throws IOException, DynamicServiceException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Speichert die Konfiguration aus getConfigFromUI und übergibt die Rückmeldungen an
	 * handleServerReturn.
	 */
	protected void uploadConfiguration() throws ServiceException, IOException, GenericException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
