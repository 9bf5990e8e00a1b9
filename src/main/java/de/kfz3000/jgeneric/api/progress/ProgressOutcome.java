package de.kfz3000.jgeneric.api.progress;

/**
 * Ausgang eines Auftrags.
 */
public enum ProgressOutcome
{
	OK,
	CANCELED,
	FAILED
}
