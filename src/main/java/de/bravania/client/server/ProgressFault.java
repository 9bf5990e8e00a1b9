package de.bravania.client.server;

/**
 * Der Fehler, mit dem eine Übertragung auf einem Channel endete.
 */
public class ProgressFault
{

	private final String message;

	public ProgressFault(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}

}
