/*
 * Handles only "startSettings". It checks the method, the "module" parameter and a DMS session in
 * that order, then builds the settings class for the module with the session's login and calls
 * startSettings, which returns only after the dialog closes. A failure to open the settings
 * reaches the caller as a GenericException.
 */
package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

/**
 * Die Route "Core::Settings": "startSettings" mit dem Parameter "module" (M015, M017 oder M035)
 * öffnet die Einstellungen des Moduls für die Anmeldung der DMS-Session und antwortet, sobald der
 * Dialog geschlossen ist.
 */
public class ModuleSettingsReceiver implements GenericMessageReceiver
{
	private final Client client;

	public ModuleSettingsReceiver(Client client)
	{
		this.client = client;
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		if (!"startSettings".equals(request.getMethod()))
		{
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
		GenericRequest.requireParameter(request.getParams(), "module");
		// A request without a DMS session has no login to open the settings with, so it is
		// refused.
		if (dmsSession == null)
		{
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Die Einstellungen brauchen die Anmeldung einer DMS-Session");
		}
		String module = request.getParams().getString("module");
		AbstractDynamicServiceSettings settings = switch (module)
		{
			case "M015" -> new M015Settings(client, dmsSession.getLoginSession());
			case "M017" -> new M017Settings(client, dmsSession.getLoginSession());
			case "M035" -> new M035Settings(client, dmsSession.getLoginSession());
			// Any other module is rejected before a dialog is created.
			default -> throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Keine Einstellungen für das Modul " + module);
		};
		try
		{
			// No owner window is passed, so the dialog opens without a parent.
			settings.startSettings(null);
		}
		catch (SettingsException e)
		{
			throw new GenericException("Die Einstellungen des Moduls " + module + " konnten nicht geöffnet werden", e);
		}
		// The reply has no content and is sent only after startSettings returns.
		return null;
	}
}
