package de.ittecture.dmsserver.websocket.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Basis aller Nachrichten ueber den WebSocket. Unbekannte Felder werden beim Einlesen ignoriert,
 * so kann jede Nachricht zunaechst als Message gelesen werden, um ihre Art zu bestimmen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message
{
	private MessageType type;

	public MessageType getType()
	{
		return type;
	}

	public void setType(MessageType type)
	{
		this.type = type;
	}
}
