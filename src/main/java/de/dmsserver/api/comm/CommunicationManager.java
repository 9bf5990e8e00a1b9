package de.dmsserver.api.comm;

import de.dmsserver.api.comm.endpoint.client.ClientCommEngine;
import de.dmsserver.api.comm.endpoint.client.SocketClientCommEngine;

/**
 * Erzeugt die Kommunikations-Engines.
 */
public final class CommunicationManager
{

	private CommunicationManager()
	{
	}

	/**
	 * Erzeugt eine Client-Engine, die sich mit einem DMSServer verbindet.
	 *
	 * @param name	Der Name des Endpunkts (z.B. für Logausgaben)
	 * @return	Die noch nicht gestartete Engine
	 */
	public static ClientCommEngine createClientCommEngine(String name)
	{
		return new SocketClientCommEngine(name);
	}

}
