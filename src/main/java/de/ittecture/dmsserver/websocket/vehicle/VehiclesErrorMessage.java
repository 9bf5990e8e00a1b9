/*
 * Error reply with a text, built on Message so that it carries a type.
 */
package de.ittecture.dmsserver.websocket.vehicle;

import de.ittecture.dmsserver.websocket.core.Message;
import de.ittecture.dmsserver.websocket.core.MessageType;

/**
 * Fehlerantwort auf eine Fahrzeuganfrage
 */
public class VehiclesErrorMessage extends Message
{
	private String errorMessage;

	public static Builder builder()
	{
		return new Builder();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public static class Builder
	{
		/**
		 * Only this builder sets a type, since this class extends Message; if type is never
		 * called, the built message has a null type.
		 */
		private MessageType type;

		private String errorMessage;

		public Builder type(MessageType type)
		{
			this.type = type;
			return this;
		}

		public Builder errorMessage(String errorMessage)
		{
			this.errorMessage = errorMessage;
			return this;
		}

		public VehiclesErrorMessage build()
		{
			VehiclesErrorMessage message = new VehiclesErrorMessage();
			message.setType(type);
			message.setErrorMessage(errorMessage);
			return message;
		}
	}
}
