package de.bravania.client.dms.session;

import de.renvofen.commons.parameter.Parameter;
import de.renvofen.commons.parameter.ParameterList;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.comm.socket.protocol.GenericDMSMessageReceiverException;
import de.bravania.client.server.LoginSession;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die laufenden DMS-Sessions des Clients.
 */
public class DMSSessionContext
{
	private final List<DMSSession>	sessions	= new CopyOnWriteArrayList<>();

	void addSession(DMSSession dmsSession)
	{
		sessions.add(dmsSession);
	}

	void removeSession(DMSSession dmsSession)
	{
		sessions.remove(dmsSession);
	}

	/**
	 * @return die LoginSession der ersten angemeldeten Session, oder null
	 */
	public LoginSession getFirstDMSLoginSession()
	{
		for (DMSSession dmsSession : sessions)
		{
			if (dmsSession.getLoginSession() != null)
			{
				return dmsSession.getLoginSession();
			}
		}
		return null;
	}

	/**
	 * @return die Session zur LoginSession mit dieser ID, oder null
	 */
	public DMSSession findDMSSessionByLoginSessionID(int loginSessionId)
	{
		for (DMSSession dmsSession : sessions)
		{
			if (dmsSession.getLoginSession() != null && dmsSession.getLoginSession().getSessionId() == loginSessionId)
			{
				return dmsSession;
			}
		}
		return null;
	}

	public Collection<DMSSession> getRunningSessions()
	{
		return List.copyOf(sessions);
	}

	/**
	 * Gibt eine GENERIC-Nachricht des DMS als GenericRequest an das Modul (die Route des Clients)
	 * weiter. Jeder Parameter wird zu einem Schlüssel: ohne Wert true, mit einem Wert dieser, mit
	 * mehreren ein Array; bei mehrfachen Parametern gilt der erste.
	 * 
	 * @return die Antwort des Moduls als JSON, oder null, wenn es keine gibt
	 */
	public String handleGenericMessage(DMSSession dmsSession, String module, String method, ParameterList parameterList) throws GenericDMSMessageReceiverException
	{
		JSONObject params = new JSONObject();
		for (Parameter parameter : parameterList.getParameters())
		{
			String[] values = parameter.getValues();
			if (!params.has(parameter.getName()))
			{
				params.put(parameter.getName(), values.length == 0 ? Boolean.TRUE : values.length == 1 ? values[0] : new JSONArray(values));
			}
		}
		try
		{
			GenericResponse response = dmsSession.getClient().genericMessageReceived(dmsSession, GenericRequest.build(module, method, params));
			if (response == null || response.getResponse() == null)
			{
				return null;
			}
			return response.getResponse().toString();
		}
		catch (GenericException e)
		{
			throw new GenericDMSMessageReceiverException(e.getLocalizedMessage(), e);
		}
	}
}
