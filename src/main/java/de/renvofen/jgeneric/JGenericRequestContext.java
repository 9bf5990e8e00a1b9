package de.renvofen.jgeneric;

/**
 * Zugriff auf die gerade verarbeitete eingehende Anfrage; gilt nur im Thread, der sie verarbeitet.
 */
public final class JGenericRequestContext
{

	private JGenericRequestContext()
	{
	}

	/**
	 * Setzt ein Attribut der aktuellen Anfrage.
	 */
	public static void setAttribute(String name, Object value)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @return	Das Attribut der aktuellen Anfrage oder null
	 */
	public static Object getAttribute(String name)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @return	Der Client, über den die Gegenstelle der aktuellen Anfrage gerufen werden kann
	 */
	public static JGenericClient getEndpoint()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
