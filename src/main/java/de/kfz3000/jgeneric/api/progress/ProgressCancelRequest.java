package de.kfz3000.jgeneric.api.progress;

/**
 * Abbruchwunsch für den Auftrag mit der angegebenen Fortschritts-ID.
 */
public record ProgressCancelRequest(String progressId, String reason)
{
}
