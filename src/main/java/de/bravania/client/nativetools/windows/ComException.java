package de.bravania.client.nativetools.windows;

/**
 * Fehler bei der Kommunikation mit einem COM-Objekt. Ungeprüft, da die COM-Brücke selbst nur
 * RuntimeExceptions wirft.
 */
public class ComException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public ComException(String message)
	{
		super(message);
	}

	public ComException(Throwable cause)
	{
		super(cause);
	}
}
