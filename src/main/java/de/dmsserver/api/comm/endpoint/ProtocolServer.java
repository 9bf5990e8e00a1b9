package de.dmsserver.api.comm.endpoint;

import de.dmsserver.api.comm.endpoint.service.Service;

/**
 * Hält die lokalen Dienste, deren Methoden die Gegenstelle aufrufen kann.
 */
public interface ProtocolServer
{

	public void addLocalService(Service service);

}
