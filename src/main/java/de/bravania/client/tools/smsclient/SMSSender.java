package de.bravania.client.tools.smsclient;

import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;

import java.io.File;
import java.io.IOException;

/**
 * Versand von SMS über den DMSServer, einzeln oder als Massen-SMS.
 */
public class SMSSender
{
	private final LoginSession	loginSession;
	private final ServerEngine	serverEngine;

	public SMSSender(LoginSession loginSession, ServerEngine serverEngine)
	{
		this.loginSession = loginSession;
		this.serverEngine = serverEngine;
	}

	/**
	 * Öffnet den Dialog für eine einzelne SMS an einen Kunden.
	 */
	public void sendSMS(String message, String customerNr, boolean isCustomer, String customerName, String street, String zip, String city, String salutation, String salutationName, String senderProgram, ReceiverNumber[] numbers)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Öffnet den Dialog für eine Massen-SMS an die Empfänger der CSV-Datei. Die Datei muss vor der
	 * Rückkehr gelesen sein, da der Aufrufer sie danach löscht.
	 */
	public void sendMassSMS(File csvFile) throws IOException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
