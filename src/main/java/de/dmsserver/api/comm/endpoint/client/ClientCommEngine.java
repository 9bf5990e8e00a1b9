package de.dmsserver.api.comm.endpoint.client;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionStateListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Client-Seite der Kommunikation: hält genau eine Verbindung zu einem Server.
 */
public interface ClientCommEngine extends CommEngine, ConnectionSession
{

	public void addConnectionStateListener(ConnectionStateListener listener);

	/**
	 * Bei eingeschaltetem Auto-Reconnect wird eine verlorene Verbindung erneut aufgebaut.
	 */
	public void setAutoReconnectEnabled(boolean enabled);

	/**
	 * Setzt die Zieladresse. Ist die Engine gestartet, wird sofort mit der neuen Adresse verbunden.
	 */
	public void setTargetAddress(String host, int port);

	/**
	 * @return	Die aufgelöste Zieladresse
	 */
	public InetSocketAddress getTargetAddress();

	/**
	 * @return	Die Adresse der Gegenstelle der bestehenden Verbindung
	 */
	public SocketAddress getRemoteSocketAddress();

	/**
	 * Trennt die bestehende Verbindung.
	 */
	public void terminateConnection();

}
