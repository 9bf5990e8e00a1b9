package de.bravania.client.tools.updater.ui;

/**
 * Ausgaben des Update-Vorgangs an die Oberfläche.
 */
public interface UIUpdater
{
	public void printlog(String message);

	public void logException(Exception e);

	/**
	 * Gibt den Start des Updates frei und wartet, bis der Benutzer ihn auslöst.
	 *
	 * @return	True, wenn der Benutzer das Update gestartet hat, false, wenn die Zeit abgelaufen ist
	 */
	public boolean waitForUpdateStart(long millis) throws InterruptedException;
}
