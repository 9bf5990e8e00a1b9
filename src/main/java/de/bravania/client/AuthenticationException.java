package de.bravania.client;

/**
 * The server refused the login (user or password wrong).
 */
public class AuthenticationException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public AuthenticationException(String message)
	{
		super(message);
	}
}
