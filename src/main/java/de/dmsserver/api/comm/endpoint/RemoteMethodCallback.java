package de.dmsserver.api.comm.endpoint;

/**
 * Empfängt das Ergebnis eines asynchronen Aufrufs.
 */
public interface RemoteMethodCallback
{

	/**
	 * @param result	Das Ergebnis, kann null sein
	 * @param attachment	Das beim Aufruf übergebene Objekt
	 */
	public void resultReceived(byte[] result, Object attachment);

	/**
	 * @param fault	Der Fehler; eine {@link ServiceException}, wenn der Dienst ihn gemeldet hat
	 * @param attachment	Das beim Aufruf übergebene Objekt
	 */
	public void faultReceived(RemoteException fault, Object attachment);

}
