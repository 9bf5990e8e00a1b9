package de.bravania.client.dms;

/**
 * Der DMS-Server verweigert eine Anmeldung, weil die Lizenz sie nicht erlaubt (Fehlercode 1565).
 */
public class LicenseException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	private final int			code;

	public LicenseException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
