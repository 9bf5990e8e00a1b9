package de.dmsserver.api.comm.endpoint;

/**
 * Zustand einer Verbindung.
 */
public enum ConnectionState
{
	DISCONNECTED,
	ESTABLISHED
}
