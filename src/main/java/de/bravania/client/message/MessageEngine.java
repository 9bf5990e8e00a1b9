package de.bravania.client.message;

import de.bravania.client.AbstractEngine;
import de.bravania.client.Client;
import de.bravania.client.EngineException;
import de.bravania.shared.dto.message.MessageDto;

/**
 * Der Chat zwischen den Mitarbeitern: eigener Onlinestatus, Kontakte und ihre Nachrichten.
 */
public class MessageEngine extends AbstractEngine
{
	private final Client	client;

	public MessageEngine(Client client)
	{
		this.client = client;
	}

	@Override
	public void startEngine() throws EngineException
	{
		setEngineState(EngineState.STARTING);
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine(boolean wait) throws EngineException
	{
		setEngineState(EngineState.STOPPING);
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * @return der eigene Onlinestatus (siehe PresenceStateDto), 4 = nicht stören
	 */
	public int getCurrentPresenceState()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Sendet eine Chatnachricht an den Kontakt.
	 */
	public void sendNormalMessage(Contact contact, MessageDto message)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Wandelt einen Nachrichtentext in HTML für den Verlauf: HTML-Zeichen maskiert, Emoticon-Codes
	 * als Bilder.
	 */
	public static String replaceSpecialCodesToHTML(String message)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
