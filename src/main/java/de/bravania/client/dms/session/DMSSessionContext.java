package de.bravania.client.dms.session;

import de.renvofen.commons.parameter.ParameterList;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.server.LoginSession;

import java.util.Collection;

/**
 * Die laufenden DMS-Sessions des Clients.
 */
public class DMSSessionContext
{
	/**
	 * @return die LoginSession der ersten angemeldeten Session, oder null
	 */
	public LoginSession getFirstDMSLoginSession()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @return die Session zur LoginSession mit dieser ID, oder null
	 */
	public DMSSession findDMSSessionByLoginSessionID(int loginSessionId)
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Collection<DMSSession> getRunningSessions()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Gibt eine GENERIC-Nachricht des DMS an das Modul weiter.
	 * 
	 * @return die Antwort des Moduls, oder null bzw. leer, wenn es keine gibt
	 */
	public String handleGenericMessage(DMSSession dmsSession, String module, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
