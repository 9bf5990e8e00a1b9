package de.bravania.client.dms.session;

/**
 * Fehler innerhalb einer DMS-Session, z.B. beim Start eines weiteren Programms.
 */
public class DMSSessionException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public DMSSessionException(String message)
	{
		super(message);
	}

	public DMSSessionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
