package de.bravania.client.dms;

/**
 * Fehler der DMS-Umgebung, z.B. bei der Anmeldung oder beim Start eines Programms.
 */
public class DMSException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public DMSException(String message)
	{
		super(message);
	}

	public DMSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
