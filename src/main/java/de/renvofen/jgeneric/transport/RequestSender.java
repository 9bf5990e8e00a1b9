package de.renvofen.jgeneric.transport;

import java.io.IOException;

/**
 * Überträgt eine Anfrage im JSON-Format und liefert die Antwort.
 */
@FunctionalInterface
public interface RequestSender
{

	public String sendRequest(String json) throws IOException;

}
