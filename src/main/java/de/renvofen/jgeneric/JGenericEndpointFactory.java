package de.renvofen.jgeneric;

/**
 * Erzeugt JGeneric-Endpunkte.
 */
public final class JGenericEndpointFactory
{

	private JGenericEndpointFactory()
	{
	}

	public static JGenericServer createServer()
	{
		return new JGenericServer();
	}

}
