package de.renvofen.commons;

/**
 * Eine Eingabe hat nicht das erwartete Format.
 */
public class FormatException extends RuntimeException
{
	private static final long	serialVersionUID	= 1L;

	public FormatException(String message)
	{
		super(message);
	}
}
