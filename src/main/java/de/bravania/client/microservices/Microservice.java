package de.bravania.client.microservices;

import de.bravania.client.GenericMessageReceiver;

/**
 * Ein Dienst des Clients, der generische Nachrichten unter seinem Modulnamen empfängt.
 */
public interface Microservice extends GenericMessageReceiver
{

	/**
	 * @return	Der Modulname, unter dem der Dienst Nachrichten empfängt (z.B. "Core::FileTransfer")
	 */
	public String getModuleName();

}
