package de.bravania.client.server.datatransfer;

/**
 * Fehler beim Übertragen von Dateien zum Server.
 */
public class TransferException extends Exception
{

	private static final long serialVersionUID = 1L;

	/**
	 * Übernimmt die Meldung der Ursache.
	 */
	public TransferException(Throwable cause)
	{
		super(cause.getLocalizedMessage(), cause);
	}

}
