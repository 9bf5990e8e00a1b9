package de.bravania.client.microservices;

import de.bravania.client.Client;

/**
 * Grundlage eines {@link Microservice} mit Zugriff auf den Client.
 */
public abstract class AbstractMicroservice implements Microservice
{

	protected Client clientContext;

	/**
	 * @param clientContext	Der Client, kann null sein (z.B. beim Aufruf außerhalb des Clients)
	 */
	protected AbstractMicroservice(Client clientContext)
	{
		this.clientContext = clientContext;
	}

}
