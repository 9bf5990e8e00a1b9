package de.bravania.client.comm.socket.protocol;

/**
 * Ein Modul konnte eine GENERIC-Nachricht aus dem DMS nicht verarbeiten. Die Meldung geht als
 * "-ERR" an das DMS zurück.
 */
public class GenericDMSMessageReceiverException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public GenericDMSMessageReceiverException(String message)
	{
		super(message);
	}

	public GenericDMSMessageReceiverException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
