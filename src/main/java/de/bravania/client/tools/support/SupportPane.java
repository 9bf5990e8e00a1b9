package de.bravania.client.tools.support;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;

/**
 * Dialog für eine Supportanfrage.
 */
public class SupportPane
{
	public static void showSupportPane(Client client, LoginSession loginSession, int type, String subject, String message)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
