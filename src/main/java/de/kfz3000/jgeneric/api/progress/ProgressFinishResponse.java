/*
 * Acknowledgement returned for a ProgressFinish. ok() is the shorthand for acknowledged set to
 * true.
 */
package de.kfz3000.jgeneric.api.progress;

/**
 * Antwort auf {@link ProgressFinish}.
 */
public record ProgressFinishResponse(boolean acknowledged)
{

	public static ProgressFinishResponse ok()
	{
		return new ProgressFinishResponse(true);
	}

}
