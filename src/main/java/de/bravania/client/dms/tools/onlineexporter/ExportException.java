/*
 * Checked exception for online exports: it carries only a message for a user cancellation, and a
 * cause when writing or moving fails.
 */
package de.bravania.client.dms.tools.onlineexporter;

/**
 * Fehler waehrend eines Online-Exports
 */
public class ExportException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ExportException(String message){
		super(message);
	}
	
	public ExportException(String message, Throwable cause){
		super(message, cause);
	}
	
}
