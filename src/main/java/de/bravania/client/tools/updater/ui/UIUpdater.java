package de.bravania.client.tools.updater.ui;

/**
 * Ausgaben des Update-Vorgangs an die Oberfläche.
 */
public interface UIUpdater
{
	public void printlog(String message);

	public void logException(Exception e);
}
