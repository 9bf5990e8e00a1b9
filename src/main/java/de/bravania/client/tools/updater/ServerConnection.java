package de.bravania.client.tools.updater;

import de.bravania.client.beans.user.User;

import java.io.IOException;

/**
 * Verbindung des Update-Systems zum DMSServer.
 */
public interface ServerConnection
{
	public boolean isConnected();

	/**
	 * Beendet die Verbindung; ein laufendes Update wird dabei abgebrochen.
	 */
	public void closeConnection() throws IOException;

	/**
	 * Meldet den Benutzer am Server an.
	 *
	 * @throws IOException	auch, wenn der Server die Anmeldung ablehnt
	 */
	public void login(User user) throws IOException;

	/**
	 * @return	Die Version des anstehenden Updates, oder null, wenn keines ansteht
	 */
	public String getPendingUpdate() throws IOException;

	/**
	 * Startet das Update und gibt jede Meldung des Servers dazu aus, bis es endet.
	 *
	 * @return	True, wenn das Update abgeschlossen wurde, false, wenn der Server es ablehnt oder ein Schritt scheitert
	 * @throws IOException	wenn die Verbindung dabei verloren geht
	 */
	public boolean runUpdate() throws IOException;
}
