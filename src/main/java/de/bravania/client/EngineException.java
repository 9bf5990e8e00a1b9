package de.bravania.client;

/**
 * A ClientException, so that the start of the client may pass it on as one.
 */
public class EngineException extends ClientException
{
	private static final long	serialVersionUID	= 1L;

	public EngineException(String message)
	{
		super(message);
	}

	public EngineException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EngineException(Throwable cause)
	{
		super(cause);
	}
}
