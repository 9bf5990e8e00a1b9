package de.bravania.client.comm.socket;

/**
 * Fehler in einem Socketprotokoll, der die Verbindung beendet.
 */
public class ProtocolException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public ProtocolException(String message)
	{
		super(message);
	}

	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
