package de.bravania.client.server;

/**
 * Wird benachrichtigt, wenn die Verbindung mit dem DMSServer hergestellt oder getrennt wurde.
 */
public interface ServerConnectionListener
{

	public void serverConnected(String remoteHost);

	public void serverDisconnected(String remoteHost);

}
