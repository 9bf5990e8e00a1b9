package de.bravania.starter;

import java.io.File;

/**
 * Error during the start. Some carry an error code (e.g. 100 = DMS base path missing) and the
 * concerned path.
 */
public class StarterException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final int			errorCode;
	private final File			additionalInformation;

	public StarterException(String message)
	{
		this(0, null, message);
	}

	public StarterException(Throwable cause)
	{
		super(cause);
		this.errorCode = 0;
		this.additionalInformation = null;
	}

	public StarterException(String message, Throwable cause)
	{
		this(0, null, message, cause);
	}

	public StarterException(int errorCode, File additionalInformation, String message)
	{
		super(message);
		this.errorCode = errorCode;
		this.additionalInformation = additionalInformation;
	}

	public StarterException(int errorCode, File additionalInformation, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
		this.additionalInformation = additionalInformation;
	}

	/**
	 * @return the error code, 0 if none was given
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return the path the error concerns, or null
	 */
	public File getAdditinalInformation()
	{
		return additionalInformation;
	}
}
