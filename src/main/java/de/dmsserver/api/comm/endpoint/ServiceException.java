package de.dmsserver.api.comm.endpoint;

/**
 * Fehler, den ein Dienst der Gegenstelle mit einem Fehlercode zurückgemeldet hat.
 */
public class ServiceException extends RemoteException
{

	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * Ein Fehler ohne Fehlercode (Code 0).
	 */
	public ServiceException(String message)
	{
		this(0, message);
	}

	public ServiceException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

}
