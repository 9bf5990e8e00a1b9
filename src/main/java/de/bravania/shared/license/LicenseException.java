package de.bravania.shared.license;

/**
 * Die Lizenz des DMS erlaubt die gewünschte Umgebung oder Aktion nicht.
 */
public class LicenseException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public LicenseException(String message)
	{
		super(message);
	}
}
