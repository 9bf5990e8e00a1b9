package de.bravania.client;

/**
 * A login may not be tried yet, e.g. because there is no database connection.
 */
public class PreLoginConditionException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public PreLoginConditionException(String message)
	{
		super(message);
	}
}
