package de.bravania.client.tools.boerse;

import de.bravania.client.server.LoginSession;

/**
 * Übertragung des Fahrzeugbestands an die Fahrzeugbörsen.
 */
public interface TransferService
{
	/**
	 * Überträgt den Bestand an mobile.de.
	 */
	public void mobileTransfer(LoginSession loginSession, String username, String password, boolean withPictures, boolean keepFiles) throws TransferException;

	/**
	 * Überträgt den Bestand an MODIX.
	 */
	public void modixTransfer(LoginSession loginSession, String username, String password, boolean keepFiles) throws TransferException;
}
