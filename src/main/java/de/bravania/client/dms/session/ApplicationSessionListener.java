package de.bravania.client.dms.session;

import java.io.IOException;
import java.util.Date;

/**
 * Wird informiert, wenn der Prozess eines Programms beendet ist oder nicht gestartet werden konnte.
 */
public interface ApplicationSessionListener
{
	/**
	 * @param applicationSession das beendete Programm
	 * @param start Zeitpunkt des Startversuchs, auch wenn der Prozess nicht gestartet werden konnte
	 * @param stopReason der Grund aus ApplicationSession.stopThread, sonst 0
	 * @param exitCode Exit-Code des Prozesses, -1 wenn er nicht gestartet wurde
	 * @param process der Prozess, null wenn er nicht gestartet wurde
	 * @param exceptionDuringStart der Fehler beim Start, sonst null
	 */
	public void applicationStopped(ApplicationSession applicationSession, Date start, int stopReason, int exitCode, Process process, IOException exceptionDuringStart);
}
