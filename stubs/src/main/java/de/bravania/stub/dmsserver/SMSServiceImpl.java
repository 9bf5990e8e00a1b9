// Stands in for the maker's DMS server: its "SMSService" (#1 send one SMS, without answer); the SMS is stored instead of sent.
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.communication.service.sms.SMSServiceMessages;
import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Dienst "SMSService": Methode 1 legt die SMS mit Empfänger, Text, Kundennummer, Absenderprogramm und Rechner des Clients in der
 * Tabelle sms ab.
 */
public class SMSServiceImpl implements Service
{
	private static final Logger	LOG	= LoggerFactory.getLogger(SMSServiceImpl.class);

	private final DMSServer		server;

	public SMSServiceImpl(DMSServer server)
	{
		this.server = server;
	}

	@Override
	public String getServiceName()
	{
		return "SMSService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		return new ServiceMethod[] { new ServiceMethod(1, "sendSMS", "Eine SMS versenden") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
	{
		if (targetMethod != 1)
			throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO sms (receiver_number, message, kdnr, is_customer, sender_program, "
						+ "local_host, local_ip, local_user, client_uuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			SMSServiceMessages.SendSMSRequest request = SMSServiceMessages.SendSMSRequest.parseFrom(message.getData());
			statement.setString(1, request.getReceiverNumber());
			statement.setString(2, request.getMessage());
			statement.setInt(3, request.getKdnr());
			statement.setBoolean(4, request.getIsCustomer());
			statement.setString(5, request.getSenderProgramm());
			statement.setString(6, request.getLocalHost());
			statement.setString(7, request.getLocalIP());
			statement.setString(8, request.getLocalUser());
			statement.setString(9, server.getClientUuid(session));
			statement.executeUpdate();
			LOG.info("SMS an " + request.getReceiverNumber() + " von " + request.getSenderProgramm() + " abgelegt");
			return null;
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
		}
		catch (SQLException e)
		{
			LOG.error("Die SMS konnte nicht abgelegt werden", e);
			throw new ServiceException(-30, "Datenbankfehler: " + e.getLocalizedMessage());
		}
	}
}
