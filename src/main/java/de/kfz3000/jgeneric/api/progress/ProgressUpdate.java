package de.kfz3000.jgeneric.api.progress;

/**
 * Zwischenstand einer Fortschrittsanzeige. Jede Angabe außer der ID kann null sein und lässt dann den
 * bisherigen Wert stehen.
 */
public record ProgressUpdate(String progressId, String message, String detail, Long totalWork, Long workDone, Integer percent,
		Integer stageIndex, Integer stageCount, String stageName, Long stageTotalWork, Long stageWorkDone, Integer stagePercent,
		State state)
{

	/**
	 * Zustand des Auftrags.
	 */
	public enum State
	{
		RUNNING,
		WAITING,
		CANCELLING
	}

}
