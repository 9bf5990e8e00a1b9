package de.dmsserver.api.comm.endpoint.service;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;

/**
 * Ein lokaler Dienst, dessen Methoden die Gegenstelle aufruft.
 */
public interface Service
{

	public String getServiceName();

	/**
	 * @return	Die Beschreibung der angebotenen Methoden
	 */
	public ServiceMethod[] getServiceMethods();

	/**
	 * Verarbeitet den Aufruf einer Methode. Jede Methoden-ID wird hierher gereicht.
	 *
	 * @return	Die Antwort, kann null sein
	 * @throws ServiceException	Wird mit Code und Text an den Aufrufer gemeldet
	 */
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message)
			throws ServiceException;

}
