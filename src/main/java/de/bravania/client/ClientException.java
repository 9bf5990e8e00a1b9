/*
 * Checked exception of the client, built from a message, a message and a cause, or a cause alone.
 */
package de.bravania.client;

public class ClientException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public ClientException(String message)
	{
		super(message);
	}

	public ClientException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ClientException(Throwable cause)
	{
		super(cause);
	}
}
