package de.bravania.client.dms.session;

import de.dmsserver.api.comm.endpoint.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.beans.user.User;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;

import java.io.IOException;

/**
 * Die Session eines einzeln gestarteten Programms. Das DMS startet darin weitere Programme
 * (STARTDMSPROCESS) und meldet seine eigene Session-ID (SETDMSSESSION).
 */
public class LegacyDMSSession extends DMSSession
{
	public LegacyDMSSession(Client client, DMSEnvironment dmsEnvironment, User user, AbstractApplication program)
	{
		super(client, dmsEnvironment, user, program);
	}

	/**
	 * Startet ein weiteres Programm des DMS in dieser Session.
	 */
	public void startDMSProcess(DMSApplication application) throws IOException, DMSSessionException
	{
		int applicationSessionId;
		try
		{
			applicationSessionId = getClient().getServerEngine().callApplicationStart(getLoginSession(), application.getUid());
		}
		catch (RemoteException e)
		{
			throw new DMSSessionException("Der Start von " + application.getName() + " wurde vom DMS-Server nicht angenommen: " + e.getLocalizedMessage(), e);
		}
		startApplicationSession(application, applicationSessionId);
	}
}
