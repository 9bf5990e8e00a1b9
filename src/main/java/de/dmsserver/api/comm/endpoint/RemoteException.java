package de.dmsserver.api.comm.endpoint;

/**
 * Fehler bei der Übertragung eines Aufrufs zur Gegenstelle.
 */
public class RemoteException extends Exception
{

	private static final long serialVersionUID = 1L;

	public RemoteException(String message)
	{
		super(message);
	}

	public RemoteException(Throwable cause)
	{
		super(cause);
	}

	public RemoteException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
