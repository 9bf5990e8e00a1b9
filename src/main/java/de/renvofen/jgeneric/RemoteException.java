package de.renvofen.jgeneric;

/**
 * Fehler eines entfernten JGeneric-Aufrufs, optional mit Fehlercode.
 */
public class RemoteException extends Exception
{

	private static final long serialVersionUID = 1L;

	private final Integer code;

	public RemoteException(String message)
	{
		this(null, message);
	}

	public RemoteException(String message, Throwable cause)
	{
		super(message, cause);
		this.code = null;
	}

	public RemoteException(Integer code, String message)
	{
		super(message);
		this.code = code;
	}

	/**
	 * @return	Der Fehlercode oder null
	 */
	public Integer getCode()
	{
		return code;
	}

}
