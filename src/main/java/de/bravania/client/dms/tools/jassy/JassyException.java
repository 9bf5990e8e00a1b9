/*
 * Checked exception that JassyFahrzeugimporter throws, wrapping server, JSON and file-writing
 * errors with their cause.
 */
package de.bravania.client.dms.tools.jassy;

/**
 * Fehler beim Jassy-Fahrzeugimport
 */
public class JassyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JassyException(String message)
	{
		super(message);
	}

	public JassyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
