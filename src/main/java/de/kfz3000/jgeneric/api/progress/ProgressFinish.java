package de.kfz3000.jgeneric.api.progress;

/**
 * Ende einer Fortschrittsanzeige.
 *
 * @param error	Der Fehler, null wenn keiner auftrat
 */
public record ProgressFinish(String progressId, ProgressOutcome outcome, String summary, ErrorInfo error)
{

	public record ErrorInfo(String code, String message, String details)
	{
	}

}
