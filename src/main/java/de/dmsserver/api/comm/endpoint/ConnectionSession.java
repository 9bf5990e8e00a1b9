package de.dmsserver.api.comm.endpoint;

/**
 * Eine Verbindung zu einer Gegenstelle, über die deren Dienste aufgerufen werden.
 */
public interface ConnectionSession
{

	public ConnectionState getConnectionState();

	/**
	 * Ruft eine Methode eines Dienstes der Gegenstelle auf und wartet auf das Ergebnis.
	 *
	 * @return	Das Ergebnis, kann null sein
	 * @throws ServiceException	Der Dienst hat einen Fehler gemeldet
	 * @throws RemoteException	Die Übertragung ist fehlgeschlagen oder die Verbindung ging verloren
	 */
	public byte[] callRemoteMethod(String service, short method, byte[] data) throws ServiceException, RemoteException, InterruptedException;

	/**
	 * Ruft eine Methode eines Dienstes der Gegenstelle auf, ohne zu warten.
	 *
	 * @param callback	Empfänger des Ergebnisses; null, wenn keine Antwort gebraucht wird
	 */
	public default void callRemoteMethodAsync(String service, short method, byte[] data, RemoteMethodCallback callback) throws RemoteException
	{
		callRemoteMethodAsync(service, method, data, callback, null);
	}

	/**
	 * Wie {@link #callRemoteMethodAsync(String, short, byte[], RemoteMethodCallback)}; das Attachment wird
	 * dem Callback mitgegeben.
	 */
	public void callRemoteMethodAsync(String service, short method, byte[] data, RemoteMethodCallback callback, Object attachment)
			throws RemoteException;

}
