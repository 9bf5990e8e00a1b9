package de.kfz3000.generic;

import de.kfz3000.ErrorCode;

/**
 * Der Text einer Anfrage oder Antwort ist kein gültiges Generic-JSON.
 */
public class GenericFormatException extends GenericException
{
	private static final long serialVersionUID = 1L;

	public GenericFormatException(String message, Throwable cause)
	{
		super(ErrorCode.PARAMETER_FORMAT_ERROR, message);
		initCause(cause);
	}
}
