package de.bravania.client.dms.tools.ford.vlm;

/**
 * Fehler bei der Abfrage des Ford VLM (VIN Level Menu)
 */
public class VLMException extends Exception
{
	private static final long serialVersionUID = 1L;

	public VLMException(String message)
	{
		super(message);
	}

	public VLMException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
