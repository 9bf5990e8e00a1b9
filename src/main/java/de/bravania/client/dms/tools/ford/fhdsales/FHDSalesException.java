package de.bravania.client.dms.tools.ford.fhdsales;

/**
 * Fehler bei der Kommunikation mit FHD Sales
 */
public class FHDSalesException extends Exception {

	private static final long serialVersionUID = 1L;

	public FHDSalesException(String message) {
		super(message);
	}

	public FHDSalesException(String message, Throwable cause) {
		super(message, cause);
	}
}
