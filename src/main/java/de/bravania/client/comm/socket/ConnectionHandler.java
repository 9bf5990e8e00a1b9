package de.bravania.client.comm.socket;

/**
 * Eine Socketverbindung, deren Protokoll gewechselt und die beendet werden kann.
 */
public interface ConnectionHandler
{
	/**
	 * Die Verbindung wird nach der aktuellen Antwort geschlossen.
	 */
	public void closeConnection();

	public ProtocolHandler getProtocolHandler();

	/**
	 * Die folgenden Zeilen der Verbindung gehen an diesen ProtocolHandler.
	 */
	public void setProtocolHandler(ProtocolHandler protocolHandler);
}
