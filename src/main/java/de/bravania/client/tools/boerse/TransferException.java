/*
 * Signals a failed stock transfer to a vehicle market, usually with the underlying cause.
 */
package de.bravania.client.tools.boerse;

public class TransferException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public TransferException(String message)
	{
		super(message);
	}

	public TransferException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
