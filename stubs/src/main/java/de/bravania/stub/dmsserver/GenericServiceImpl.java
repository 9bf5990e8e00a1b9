// Stands in for the maker's DMS server: its "GenericService" (#1 generic JSON requests by target, #2 JSON-RPC).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.communication.service.hybrid.GenericServiceMessages;
import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.nio.charset.StandardCharsets;

/**
 * Der Dienst "GenericService" des Servers. Methode 1 trägt eine GenericRequest als JSON in Protobuf und wird nach dem Ziel
 * verteilt; Fehler gehen als {@link GenericException#toJSON()} zurück. Methode 2 trägt JSON-RPC-Text.
 */
public class GenericServiceImpl implements Service
{
	private final DMSServer	server;
	private final CoreRoute	coreRoute;
	private final MailRoute	mailRoute;
	private final BoerseRoute	boerseRoute;
	private final SubaruASPRoute	subaruASPRoute;
	private final JassyRoute	jassyRoute;
	private final ParexRoute	parexRoute;
	private final FordWebGOASISRoute	fordWebGOASISRoute;

	public GenericServiceImpl(DMSServer server)
	{
		this.server = server;
		this.coreRoute = new CoreRoute(server);
		this.mailRoute = new MailRoute(server);
		this.boerseRoute = new BoerseRoute(server);
		this.subaruASPRoute = new SubaruASPRoute(server);
		this.jassyRoute = new JassyRoute(server);
		this.parexRoute = new ParexRoute(server);
		this.fordWebGOASISRoute = new FordWebGOASISRoute(server);
	}

	@Override
	public String getServiceName()
	{
		return "GenericService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		return new ServiceMethod[] { new ServiceMethod(1, "sendGenericJSONMessage", "Senden einer generischen Nachricht"),
				new ServiceMethod(2, "sendJGenericMessage", "Senden einer JSON-RPC-Nachricht") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
	{
		switch (targetMethod)
		{
			case 1:
				GenericServiceMessages.GenericMessageRequest request;
				try
				{
					request = GenericServiceMessages.GenericMessageRequest.parseFrom(message.getData());
				}
				catch (InvalidProtocolBufferException e)
				{
					throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
				}
				return GenericServiceMessages.GenericMessageResponse.newBuilder().setMessage(genericMessageReceived(session, request)).build().toByteArray();
			case 2:
				String response = server.receiveJsonRpc(session, new String(message.getData(), StandardCharsets.UTF_8));
				return response != null ? response.getBytes(StandardCharsets.UTF_8) : null;
			default:
				throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
		}
	}

	/**
	 * @return	Die GenericResponse oder die Fehlerantwort als JSON-Text
	 * @throws ServiceException	Die angegebene LoginSession ist nicht angemeldet
	 */
	private String genericMessageReceived(ConnectionSession session, GenericServiceMessages.GenericMessageRequest request) throws ServiceException
	{
		String clientUuid = server.getClientUuid(session);
		Integer loginSessionId = null;
		if (request.hasLoginSessionId() && request.getLoginSessionId() != 0)
		{
			loginSessionId = request.getLoginSessionId();
			if (!server.isOpenLoginSession(clientUuid, loginSessionId))
				throw new ServiceException("Die angegebene LoginSession wurde nicht gefunden");
		}
		try
		{
			GenericRequest genericRequest = GenericRequest.parseFrom(request.getMessage());
			GenericResponse response;
			switch (genericRequest.getTarget())
			{
				case "core":
					response = coreRoute.process(clientUuid, loginSessionId, genericRequest);
					break;
				case "mailserver":
					response = mailRoute.process(clientUuid, loginSessionId, genericRequest);
					break;
				case "boerse":
					response = boerseRoute.process(clientUuid, loginSessionId, genericRequest);
					break;
				case "Subaru::ASP":
					response = subaruASPRoute.process(clientUuid, loginSessionId, genericRequest);
					break;
				case "Jassy":
					response = jassyRoute.process(loginSessionId, genericRequest);
					break;
				case "Parex":
					response = parexRoute.process(genericRequest);
					break;
				case "Ford::WebGOASIS":
					response = fordWebGOASISRoute.process(genericRequest);
					break;
				case "message":
					response = server.getMessageRoute().process(loginSessionId, genericRequest);
					break;
				case "Core::License":
					throw new GenericException("Lizenzfunktionen (" + genericRequest.getMethod() + ") werden von diesem DMSServer nicht ausgeführt");
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekanntes Ziel: " + genericRequest.getTarget() + "/" + genericRequest.getMethod());
			}
			return (response != null ? response : GenericResponse.EMPTY_RESPONSE).toString();
		}
		catch (GenericException e)
		{
			return e.toJSON().toString();
		}
	}
}
