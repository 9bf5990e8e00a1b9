package de.bravania.client.dms;

/**
 * Die Finanzbuchhaltung. Sie wird mit einem Fibu-Benutzer ohne Firma angemeldet.
 */
public class FibuApplication extends AbstractApplication
{
	public static final FibuApplication	Fibu	= new FibuApplication(4, "Fibu", "FIBU");

	private FibuApplication(int uid, String name, String programObject)
	{
		super(uid, name, programObject, false);
	}
}
