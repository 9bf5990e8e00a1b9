package de.bravania.client.server.service;

import com.google.protobuf.InvalidProtocolBufferException;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages;
import de.bravania.shared.communication.service.hybrid.GenericServiceStatics;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy-Objekt zum Aufrufen des "GenericService" und zum Bereitstellen der eigenen Service-Methoden
 */
public class GenericServiceProxy
{
	private final static Logger LOG = LoggerFactory.getLogger(GenericServiceProxy.class);

	/**
	 * Implementiert den eigentlichen Remote-Service
	 */
	class ServiceImpl implements Service, GenericServiceStatics
	{

		@Override
		public ServiceMethod[] getServiceMethods()
		{
			return new ServiceMethod[] { new ServiceMethod(1, "sendGenericJSONMessage", "Senden einer generischen Nachricht") };

		}

		@Override
		public String getServiceName()
		{
			return "GenericService";
		}

		@Override
		public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
		{
			try
			{
				switch (targetMethod)
				{
					// Method 1 carries a protobuf GenericMessageRequest. Parse failures leave
					// through the catch below as error -20.
					case 1:
						GenericServiceMessages.GenericMessageRequest request = GenericServiceMessages.GenericMessageRequest.parseFrom(message.getData());
						return genericMessageReceived(request).toByteArray();

					// Method 2 carries plain UTF-8 text instead of protobuf and is not listed in
					// getServiceMethods. A null answer from the server engine is returned as null,
					// meaning no payload.
					case 2:
						// Übernehmen der String-Daten
						String responseString = client.getServerEngine().receiveJGenericMessage(new String(message.getData(), StandardCharsets.UTF_8));
						if (responseString == null)
							return null;
						return responseString.getBytes(StandardCharsets.UTF_8);

					default:
						// Any other method id ends with error -10.
						throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
				}
			}
			catch (InvalidProtocolBufferException e)
			{
				// Fehler beim Konvertieren der Daten
				throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
			}
		}

	}

	private Service serviceImpl;
	private Client client;
	private ConnectionSession connectionSession;

	public GenericServiceProxy(Client client, ConnectionSession connectionSession)
	{
		this.client = client;
		this.connectionSession = connectionSession;
		// The inner service uses this proxy's client, so each proxy gets its own service instance.
		this.serviceImpl = new ServiceImpl();
	}

	public Service getServiceImpl()
	{
		return serviceImpl;
	}

	/**
	 * Sendet eine Anfrage an den Server und liefert dessen Antwort
	 * 
	 * @param loginSession
	 * @param genericRequest
	 * @return
	 * @throws GenericException
	 * @throws ServiceException
	 */
	public GenericResponse sendMessageWithReturn(LoginSession loginSession, GenericRequest genericRequest) throws GenericException, ServiceException
	{
		// Generischer Requestparameter
		GenericServiceMessages.GenericMessageRequest.Builder request = GenericServiceMessages.GenericMessageRequest.newBuilder().setMessage(genericRequest.toString()).setVersion(1);
		// Without a login session the request is sent without an id, and the receiving side
		// handles it without a session.
		if (loginSession != null)
			request.setLoginSessionId(loginSession.getSessionId());

		// ProtoTrace
		if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
			LOG.trace("Client->Server GenericRequest:\n" + genericRequest.toJSON().toString(2));
		
		// Anfrage senden
		GenericResponse genericResponse = GenericResponse.parseFrom(sendMessageWithReturn(request.build()).getMessage());

		// ProtoTrace
		if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
			LOG.trace("Server->Client GenericResponse:\n" + genericResponse.toJSON().toString(2));
		// When offline, the private overload throws GenericException before anything is sent.
		return genericResponse;
	}

	/**
	 * Sendet eine Anfrage an den Server - die Antwort wird nicht ausgewertet.
	 * Ist keine Verbindung vorhanden, wird nichts gesendet.
	 * 
	 * @param loginSession
	 * @param genericRequest
	 * @throws GenericException
	 * @throws ServiceException
	 */
	public void sendMessageWithVoidReturn(LoginSession loginSession, GenericRequest genericRequest) throws GenericException, ServiceException
	{
		// Generischer Requestparameter
		GenericServiceMessages.GenericMessageRequest.Builder request = GenericServiceMessages.GenericMessageRequest.newBuilder().setMessage(genericRequest.toString()).setVersion(1);
		if (loginSession != null)
			request.setLoginSessionId(loginSession.getSessionId());

		// ProtoTrace
		if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
			LOG.trace("Client->Server GenericRequest(void):\n" + genericRequest.toJSON().toString(2));
		
		// Anfrage senden
		sendMessageWithVoidReturn(request.build());
	}

	/**
	 * Methode wird gerufen, wenn eine Nachricht zum Client kommt<br>
	 * Ist eine LoginSessionId angegeben, wird die zugehörige DMSSession gesucht und mit übergeben.
	 * 
	 * @param request
	 * @return
	 */
	private GenericServiceMessages.GenericMessageResponse genericMessageReceived(GenericServiceMessages.GenericMessageRequest request) throws ServiceException
	{
		// Response-Paket erzeugen
		GenericServiceMessages.GenericMessageResponse.Builder responseBuilder = GenericServiceMessages.GenericMessageResponse.newBuilder();
		GenericResponse genericResponse;
		// Application errors are answered as JSON inside a normal response. Only an unknown login
		// session leaves this method as a ServiceException.
		try
		{
			// Anfrage einlesen
			GenericRequest genericRequest = GenericRequest.parseFrom(request.getMessage());

			// Haben wir eine Sitzung welche angegeben wurde?
			DMSSession dmsSession = null;
			// A session id of 0 counts the same as no id, and the request is handled without a
			// DMSSession.
			if (request.hasLoginSessionId() && request.getLoginSessionId() != 0)
			{
				// Angefragte Sitzung finden!
				dmsSession = client.getDMSEnvironment().getDmsSessionContext().findDMSSessionByLoginSessionID(request.getLoginSessionId());
				if (dmsSession == null)
				{
					// Sitzungsfehler
					throw new ServiceException("Die angegebene LoginSession wurde nicht gefunden");
				}
			}

			// ProtoTrace
			if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
				LOG.trace("Server->Client GenericRequest:\n" + genericRequest.toJSON().toString(2));

			// Anfrage verarbeiten
			genericResponse = client.genericMessageReceived(dmsSession, genericRequest);

			// ProtoTrace
			if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
			{
				if (genericResponse != null)
					LOG.trace("Client->Server GenericResponse:\n" + genericResponse.toJSON().toString(2));
				else
					LOG.trace("Client->Server GenericResponse: <void>");
			}

			// A null result is replaced by the empty response, so the reply always carries a
			// message.
			if (genericResponse == null)
			{
				// Void-Response senden
				genericResponse = GenericResponse.EMPTY_RESPONSE;
			}

			// In das Proto-Response-Objekt einfügen
			responseBuilder.setMessage(genericResponse.toString());
		}
		catch (GenericException e)
		{
			// Im Fehlerfall wird mit der Fehlermeldung als JSON-Response geantwortet
			responseBuilder.setMessage(e.toJSON().toString());
		}

		// Antwort senden
		return responseBuilder.build();
	}

	/**
	 * True, wenn wir verbunden sind
	 * 
	 * @return
	 */
	private boolean isConnected()
	{
		// Only an established connection counts; every other state is treated as offline.
		return connectionSession.getConnectionState() == ConnectionState.ESTABLISHED;
	}

	/**
	 * Sendet eine Anfrage an den Server und wartet auf die Antwort
	 * 
	 * @param request
	 * @return
	 * @throws GenericException
	 */
	private GenericServiceMessages.GenericMessageResponse sendMessageWithReturn(GenericServiceMessages.GenericMessageRequest request) throws GenericException, ServiceException
	{
		// Requests expecting an answer fail when offline, while void requests are dropped
		// silently.
		if (!isConnected())
		{
			// Offline
			throw new GenericException("Server offline");
		}

		// Generic-Service aufrufen
		try
		{
			// Anfrage an den Server senden
			byte[] responseData = connectionSession.callRemoteMethod("GenericService", (short) 1,
					request.toByteArray());

			// Response auseinander nehmen
			return GenericServiceMessages.GenericMessageResponse.parseFrom(responseData);
		}
		catch (ServiceException e)
		{
			// Service-Fehler
			throw e;
		}
		catch (RemoteException e)
		{
			// ServiceException is rethrown unchanged, so callers still see the server's service
			// error. Transport, interrupt and parse failures become GenericException.
			throw new GenericException(e);
		}
		catch (InterruptedException e)
		{
			throw new GenericException(e);
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new GenericException(e);
		}
	}

	/**
	 * Sendet eine Anfrage an den Server, ohne die Antwort auszuwerten
	 * 
	 * @param request
	 * @throws GenericException
	 */
	private void sendMessageWithVoidReturn(GenericServiceMessages.GenericMessageRequest request) throws GenericException, ServiceException
	{
		// When offline nothing is sent and no error is raised. When online, any response data is
		// ignored.
		if (!isConnected())
		{
			// Offline
			return;
		}

		// Generic-Service aufrufen
		try
		{
			// Anfrage an den Server senden
			connectionSession.callRemoteMethod("GenericService", (short) 1, request.toByteArray());
		}
		catch (ServiceException e)
		{
			// Service-Fehler
			throw e;
		}
		catch (RemoteException e)
		{
			throw new GenericException(e);
		}
		catch (InterruptedException e)
		{
			throw new GenericException(e);
		}
	}
}
