/*
 * Checked exception for failures during an export; the two constructors differ only in whether a
 * cause is kept.
 */
package de.bravania.client.dms.tools.dataexport;

/**
 * Fehler waehrend eines Datenexports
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
