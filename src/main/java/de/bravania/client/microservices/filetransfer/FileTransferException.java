/*
 * Checked exception for failed file transfers; the upload parameter parser uses the constructor
 * that keeps the cause to wrap JSON and enum errors.
 */
package de.bravania.client.microservices.filetransfer;

/**
 * Fehler bei einer Dateiübertragung.
 */
public class FileTransferException extends Exception
{

	private static final long serialVersionUID = 1L;

	public FileTransferException(String message)
	{
		super(message);
	}

	public FileTransferException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
