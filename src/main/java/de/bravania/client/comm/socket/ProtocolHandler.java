package de.bravania.client.comm.socket;

/**
 * Ein Zeilenprotokoll auf einer Socketverbindung. Jede Methode liefert die Antwortzeile, oder null,
 * wenn nichts gesendet werden soll.
 */
public interface ProtocolHandler
{
	/**
	 * Antwort auf den Verbindungsaufbau, vor dem ersten Lesen.
	 */
	public String processConnection() throws ProtocolException;

	/**
	 * Antwort auf eine empfangene Zeile.
	 */
	public String processInput(String input) throws ProtocolException;

	/**
	 * Letzte Antwort, bevor die Verbindung geschlossen wird.
	 */
	public String processDisconnection() throws ProtocolException;
}
