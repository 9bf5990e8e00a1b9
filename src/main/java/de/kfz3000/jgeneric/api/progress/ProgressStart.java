package de.kfz3000.jgeneric.api.progress;

/**
 * Beginn einer Fortschrittsanzeige.
 *
 * @param plan	Der Umfang der Arbeit, kann null sein
 */
public record ProgressStart(String progressId, String title, String message, Plan plan, boolean cancellable)
{

	/**
	 * @param totalWork	Die gesamte Arbeitsmenge, kann null sein
	 */
	public record Plan(boolean indeterminate, Long totalWork)
	{
	}

}
