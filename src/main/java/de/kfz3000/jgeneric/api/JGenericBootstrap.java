package de.kfz3000.jgeneric.api;

/**
 * Bereitet JGeneric für die Typen dieser API vor. Mehrfacher Aufruf ist erlaubt.
 */
public final class JGenericBootstrap
{

	private JGenericBootstrap()
	{
	}

	public static void initialize()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

}
