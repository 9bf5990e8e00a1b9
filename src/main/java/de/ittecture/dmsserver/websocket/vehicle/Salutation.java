package de.ittecture.dmsserver.websocket.vehicle;

/**
 * Anrede eines Kunden
 */
public enum Salutation
{
	MR,
	MRS
}
