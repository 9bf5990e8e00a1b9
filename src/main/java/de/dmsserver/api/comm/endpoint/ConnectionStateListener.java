package de.dmsserver.api.comm.endpoint;

/**
 * Wird bei jedem Zustandswechsel einer Verbindung benachrichtigt.
 */
public interface ConnectionStateListener
{

	public void connectionStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState);

}
