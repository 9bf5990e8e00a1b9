/*
 * Carries the vehicles found for a vehicle request over the WebSocket. The nested builder collects
 * the message type and the vehicle list, and build() copies both onto a new message.
 */
package de.ittecture.dmsserver.websocket.vehicle;

import de.ittecture.dmsserver.websocket.core.Message;
import de.ittecture.dmsserver.websocket.core.MessageType;

import java.util.List;

/**
 * Antwort auf eine Fahrzeuganfrage mit den gefundenen Fahrzeugen
 */
public class VehiclesFoundMessage extends Message
{
	private List<VehicleMessage> vehicleMessages;

	public static Builder builder()
	{
		return new Builder();
	}

	public List<VehicleMessage> getVehicleMessages()
	{
		return vehicleMessages;
	}

	public void setVehicleMessages(List<VehicleMessage> vehicleMessages)
	{
		this.vehicleMessages = vehicleMessages;
	}

	/**
	 * Each build() call creates a fresh message, so one builder can produce several messages. All
	 * of them share the same list object, and any value never set stays null.
	 */
	public static class Builder
	{
		private MessageType type;

		private List<VehicleMessage> vehicleMessages;

		public Builder type(MessageType type)
		{
			this.type = type;
			return this;
		}

		public Builder vehicleMessages(List<VehicleMessage> vehicleMessages)
		{
			this.vehicleMessages = vehicleMessages;
			return this;
		}

		public VehiclesFoundMessage build()
		{
			VehiclesFoundMessage message = new VehiclesFoundMessage();
			// The type belongs to the Message base class, so it is set through the inherited
			// setter.
			message.setType(type);
			message.setVehicleMessages(vehicleMessages);
			return message;
		}
	}
}
