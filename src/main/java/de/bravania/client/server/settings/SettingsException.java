/*
 * Signals that a module's settings dialog could not be opened, carrying either a message or the
 * underlying cause.
 */
package de.bravania.client.server.settings;

public class SettingsException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public SettingsException(String message)
	{
		super(message);
	}

	public SettingsException(Throwable cause)
	{
		super(cause);
	}
}
