package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket-Verbindung zum DMSServer. Der Konstruktor baut die Verbindung auf und scheitert mit
 * einer Exception, wenn der Server nicht erreichbar ist.
 */
public class ServerconnectionImpl implements ServerConnection
{
	private final Socket	socket;
	private final UIUpdater	uiUpdater;

	public ServerconnectionImpl(String host, int port, UIUpdater uiUpdater) throws UnknownHostException, IOException
	{
		this.uiUpdater = uiUpdater;
		this.socket = new Socket(host, port);
	}

	@Override
	public boolean isConnected()
	{
		return this.socket.isConnected() && !this.socket.isClosed();
	}

	@Override
	public void closeConnection() throws IOException
	{
		this.socket.close();
	}
}
