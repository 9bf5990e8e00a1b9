/*
 * Checked exception that carries only a message and no cause.
 */
package de.bravania.share;

public class UtilsException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public UtilsException(String message)
	{
		super(message);
	}
}
