package de.bravania.client.dms.tools.ford.webgoasis;

import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;

/**
 * Abfrage offener Ford-Serviceaktionen (FSA) zu einer VIN, Empfaenger der Route "Ford::WebGOASIS"
 */
public class WebGOASIS implements GenericMessageReceiver
{
	private Client client;

	public WebGOASIS(Client client)
	{
		this.client = client;
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Fragt die offenen Serviceaktionen zur VIN ab und zeigt das Ergebnis je nach displayControl an
	 * 
	 * @param displayControl Bit-Flags: 4 Treffer, 2 keine Treffer, 1 Fehler anzeigen
	 * @param sendDMS        true, wenn das Ergebnis an das DMS gesendet wird
	 */
	public static void checkClaimsForVin(ServerEngine serverEngine, LoginSession loginSession, String vin, int orderNr, int displayControl, boolean sendDMS)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
