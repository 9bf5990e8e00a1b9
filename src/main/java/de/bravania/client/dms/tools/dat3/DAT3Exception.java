package de.bravania.client.dms.tools.dat3;

/**
 * Fehler bei der Kommunikation mit der DAT oder bei der Verarbeitung ihrer Daten. SOAP-Fehler
 * werden mit der SOAPFaultException als Ursache weitergegeben.
 */
public class DAT3Exception extends Exception
{
	private static final long serialVersionUID = 1L;

	public DAT3Exception(String message)
	{
		super(message);
	}

	public DAT3Exception(Throwable cause)
	{
		super(cause);
	}
}
