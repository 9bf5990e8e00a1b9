package de.bravania.client.dms.session;

import de.bravania.client.Client;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;

import java.util.UUID;

/**
 * Die Session des Hauptmenüs. Bei ihrer Anmeldung erhält der DMS-Server die Session-ID und den Port
 * des Clients, damit das DMS den Client erreicht.
 */
public class MainDMSSession extends DMSSession
{
	public MainDMSSession(Client client, DMSEnvironment dmsEnvironment, User user)
	{
		super(client, dmsEnvironment, user, DMSApplication.Hauptmenü);
	}

	@Override
	protected UUID getLoginUUID()
	{
		return getSessionID();
	}
}
