package de.bravania.client.tools.updater;

import java.io.IOException;

/**
 * Verbindung des Update-Systems zum DMSServer.
 */
public interface ServerConnection
{
	public boolean isConnected();

	public void closeConnection() throws IOException;
}
