/*
 * Checked exception for encryption or decryption failures, carrying a message and optionally its
 * cause.
 */
package de.renvofen.commons.crypt;

/**
 * Fehler beim Ver- oder Entschlüsseln.
 */
public class CrypterException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public CrypterException(String message)
	{
		super(message);
	}

	public CrypterException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
