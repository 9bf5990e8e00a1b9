package de.bravania.client.dms.cobol;

/**
 * Ein Cobol-Programm konnte nicht aufgerufen werden.
 */
public class CobolRuntimeException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final boolean		remote;
	private final int			code;

	/**
	 * @param remote true, wenn der Fehler beim Aufruf über den DMS-Server entstand; false, wenn der
	 *            Aufruf schon vorher abgelehnt wurde
	 * @param code -2 Fehler des Servers, -1 Fehler der Verarbeitung, 0 ungültiger Parameter
	 */
	public CobolRuntimeException(boolean remote, int code, String message)
	{
		super(message);
		this.remote = remote;
		this.code = code;
	}

	public boolean isRemote()
	{
		return remote;
	}

	public int getCode()
	{
		return code;
	}
}
