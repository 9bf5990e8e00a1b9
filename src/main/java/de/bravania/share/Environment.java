package de.bravania.share;

/**
 * Build-time constants of the client.
 */
public class Environment
{
	/** Passwort für {@link Utils#basicEncrypt(String)} und gespeicherte Zugangsdaten; immer 18 Zeichen */
	public static final char[]	ENCRYPTION_PASSWORD	= Utils.EncryptionPassword;

	/** true nur beim Start aus der Entwicklungsumgebung: Resourcen werden dann als Dateien gelesen */
	public static final boolean	DEVELOPMENT			= false;

	private Environment()
	{
	}
}
