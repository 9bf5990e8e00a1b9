/*
 * Request carrying one license plate, with the type inherited from Message; there is no builder,
 * so it is filled through the setter.
 */
package de.ittecture.dmsserver.websocket.vehicle;

import de.ittecture.dmsserver.websocket.core.Message;

/**
 * Anfrage nach den Fahrzeugen zu einem Kennzeichen
 */
public class GetVehiclesByLicensePlateMessage extends Message
{
	private String licensePlate;

	public String getLicensePlate()
	{
		return licensePlate;
	}

	public void setLicensePlate(String licensePlate)
	{
		this.licensePlate = licensePlate;
	}
}
