package de.bravania.shared.db.file;

/**
 * Fehler beim Ablegen einer Datei in der Datenbank.
 */
public class DatabaseFileException extends Exception
{

	private static final long serialVersionUID = 1L;

	public DatabaseFileException(String message)
	{
		super(message);
	}

	public DatabaseFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
