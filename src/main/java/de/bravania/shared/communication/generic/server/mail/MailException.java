/*
 * Checked exception for mail sending failures, carrying a message, a cause, or both.
 */
package de.bravania.shared.communication.generic.server.mail;

public class MailException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public MailException(String message)
	{
		super(message);
	}

	public MailException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * With only a cause, Throwable takes cause.toString() as the message.
	 */
	public MailException(Throwable cause)
	{
		super(cause);
	}
}
