package de.kfz3000.jgeneric.api.progress;

/**
 * Antwort auf {@link ProgressStart}.
 *
 * @param accepted	true, wenn der Client die Anzeige übernimmt
 * @param displayed	true, wenn die Anzeige geöffnet wurde
 */
public record ProgressStartResponse(boolean accepted, boolean displayed)
{

	public static ProgressStartResponse ok(boolean displayed)
	{
		return new ProgressStartResponse(true, displayed);
	}

}
