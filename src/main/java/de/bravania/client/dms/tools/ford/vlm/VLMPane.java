package de.bravania.client.dms.tools.ford.vlm;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;

/**
 * Auswahl eines Servicepakets aus dem Ford VIN Level Menu
 */
public class VLMPane
{
	private Client client;

	private LoginSession loginSession;

	public VLMPane(Client client, LoginSession loginSession)
	{
		this.client = client;
		this.loginSession = loginSession;
	}

	/**
	 * Zeigt das VIN Level Menu zur VIN an und wartet auf die Auswahl des Benutzers
	 */
	public VLMReturn showSelectionDialog(String vin, String marketCode, String language) throws VLMException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
