package de.bravania.client.server.settings;

/**
 * Der DMSServer hat eine neue Konfiguration abgelehnt.
 */
public class DynamicServiceException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public DynamicServiceException(String message)
	{
		super(message);
	}
}
