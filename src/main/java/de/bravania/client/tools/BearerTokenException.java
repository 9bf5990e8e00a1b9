/*
 * Signals a failure around a bearer token, carrying a message, a cause or both.
 */
package de.bravania.client.tools;

public class BearerTokenException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public BearerTokenException(String message)
	{
		super(message);
	}

	public BearerTokenException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public BearerTokenException(Throwable cause)
	{
		super(cause);
	}
}
