// Stands in for the maker's DMS server: the generic target "message" (chat between colleagues: contacts with presence, messages relayed between the connected clients).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.dto.EmployeeDto;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Methoden des generischen Ziels "message", jeweils mit der LoginSession des Benutzers: getContacts, setPresence {state,
 * message} und sendMessage {receiver, message}. Ein Kontakt ist {"employee": Mitarbeiter, "state": Onlinestatus, "message":
 * Statustext}; Kollegen sind die aktiven Mitarbeiter der anderen Benutzer. Ein Mitarbeiter ist offline (0), solange er an keinem
 * verbundenen Client angemeldet ist, sonst gilt der gemeldete Status seiner Anmeldungen (ohne Meldung online, 1).
 * <p>
 * An die Clients gehen, auf einem eigenen Thread in der Reihenfolge ihres Entstehens, presenceChanged (ein Kontakt) an jede
 * andere Anmeldung und messageReceived {sender: Kontakt, message} an die erste Anmeldung des Empfängers je Client.
 */
public class MessageRoute
{
	private static final Logger				LOG			= LoggerFactory.getLogger(MessageRoute.class);

	private static final String				LOGINS		= "SELECT l.id, l.client_uuid FROM login_sessions l JOIN clients c ON c.uuid = l.client_uuid "
			+ "WHERE l.closed_at IS NULL AND c.connected AND l.employee_id IS NOT NULL ";

	private final DMSServer					server;
	/** Der gemeldete Onlinestatus je LoginSession */
	private final Map<Integer, JSONObject>	presences	= new ConcurrentHashMap<>();
	private final ExecutorService			relay		= Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "message-relay");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Eine offene Anmeldung an einem verbundenen Client.
	 */
	private record Login(int id, String clientUuid)
	{
	}

	public MessageRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession oder null
	 */
	public GenericResponse process(Integer loginSessionId, GenericRequest request) throws GenericException
	{
		if (loginSessionId == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "message/" + request.getMethod() + " braucht eine LoginSession");
		JSONObject params = request.getParams();
		try (Connection connection = server.getDatabase().getConnection())
		{
			EmployeeDto employee = employeeOfLogin(connection, loginSessionId);
			if (employee == null)
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die LoginSession " + loginSessionId + " hat keinen Mitarbeiter");
			switch (request.getMethod())
			{
				case "getContacts":
					return new GenericResponse(new JSONObject().put("contacts", contacts(connection, loginSessionId)));
				case "setPresence":
					presences.put(loginSessionId, new JSONObject().put("state", params.getInt("state")).putOpt("message", params.optString("message", null)));
					relayPresence(connection, employee);
					return null;
				case "sendMessage":
					sendMessage(connection, employee, params.getInt("receiver"), params.getString("message"));
					return null;
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: message/" + request.getMethod());
			}
		}
		catch (SQLException e)
		{
			LOG.error("Datenbankfehler in message/" + request.getMethod(), e);
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
		catch (JSONException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
	}

	/**
	 * Stellt eine Nachricht des Absenders an die Anmeldungen des Empfängers zu.
	 *
	 * @return	Die Zahl der Clients, an die sie geht
	 * @throws GenericException	Die Nachricht ist leer oder der Empfänger ist nicht angemeldet
	 */
	public int sendMessage(Connection connection, EmployeeDto sender, int receiver, String message) throws SQLException, GenericException
	{
		if (message.isEmpty())
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Die Nachricht ist leer");
		List<Login> logins = logins(connection, "AND l.employee_id = ? AND l.id = (SELECT min(o.id) FROM login_sessions o "
				+ "WHERE o.client_uuid = l.client_uuid AND o.employee_id = l.employee_id AND o.closed_at IS NULL)", receiver);
		if (logins.isEmpty())
			throw new GenericException("Der Empfänger " + receiver + " ist nicht angemeldet");
		JSONObject params = new JSONObject().put("sender", contact(connection, sender)).put("message", message);
		for (Login login : logins)
			relay(login, "messageReceived", params);
		return logins.size();
	}

	/**
	 * Meldet den anderen Anmeldungen den Status des Mitarbeiters einer beendeten Anmeldung.
	 */
	void loginSessionClosed(Connection connection, int loginSessionId) throws SQLException
	{
		presences.remove(loginSessionId);
		EmployeeDto employee = employeeOfLogin(connection, loginSessionId);
		if (employee == null)
			return;
		relayPresence(connection, employee);
	}

	/**
	 * Meldet den anderen Anmeldungen den Status der Mitarbeiter, die am Client angemeldet sind, nachdem er getrennt oder wieder
	 * verbunden wurde.
	 */
	void clientConnectionChanged(Connection connection, String clientUuid) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT DISTINCT e.id, e.company_code, e.first_name, e.last_name "
				+ "FROM login_sessions l JOIN employees e ON e.id = l.employee_id WHERE l.client_uuid = ? AND l.closed_at IS NULL"))
		{
			statement.setString(1, clientUuid);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					relayPresence(connection, ServerDatabase.readEmployee(rs));
			}
		}
	}

	private void relayPresence(Connection connection, EmployeeDto employee) throws SQLException
	{
		JSONObject contact = contact(connection, employee);
		for (Login login : logins(connection, "AND l.employee_id <> ?", employee.getId()))
			relay(login, "presenceChanged", contact);
	}

	/**
	 * @return	Der Mitarbeiter der LoginSession oder null
	 */
	static EmployeeDto employeeOfLogin(Connection connection, int loginSessionId) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT e.id, e.company_code, e.first_name, e.last_name FROM login_sessions l JOIN employees e ON e.id = l.employee_id WHERE l.id = ?"))
		{
			statement.setInt(1, loginSessionId);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() ? ServerDatabase.readEmployee(rs) : null;
			}
		}
	}

	/**
	 * @return	Der aktive Mitarbeiter des Benutzers, eines angemeldeten zuerst, oder null
	 */
	static EmployeeDto employeeOfUser(Connection connection, String kuerzel) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT e.id, e.company_code, e.first_name, e.last_name FROM employees e "
				+ "WHERE e.kuerzel = ? AND e.active ORDER BY EXISTS (SELECT 1 FROM login_sessions l WHERE l.employee_id = e.id AND l.closed_at IS NULL) DESC, e.id"))
		{
			statement.setString(1, kuerzel);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() ? ServerDatabase.readEmployee(rs) : null;
			}
		}
	}

	private JSONArray contacts(Connection connection, int loginSessionId) throws SQLException
	{
		JSONArray contacts = new JSONArray();
		try (PreparedStatement statement = connection.prepareStatement("SELECT id, company_code, first_name, last_name FROM employees "
				+ "WHERE active AND kuerzel <> (SELECT kuerzel FROM login_sessions WHERE id = ?) ORDER BY last_name, first_name, id"))
		{
			statement.setInt(1, loginSessionId);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					contacts.put(contact(connection, ServerDatabase.readEmployee(rs)));
			}
		}
		return contacts;
	}

	private JSONObject contact(Connection connection, EmployeeDto employee) throws SQLException
	{
		JSONObject contact = new JSONObject().put("employee", employee.toJSON()).put("state", 0);
		for (Login login : logins(connection, "AND l.employee_id = ?", employee.getId()))
		{
			JSONObject presence = presences.get(login.id());
			if (presence != null)
				return contact.put("state", presence.getInt("state")).putOpt("message", presence.opt("message"));
			contact.put("state", 1);
		}
		return contact;
	}

	/**
	 * @return	Die offenen Anmeldungen mit Mitarbeiter an verbundenen Clients nach der Bedingung, älteste zuerst
	 */
	private static List<Login> logins(Connection connection, String condition, int employeeId) throws SQLException
	{
		List<Login> logins = new ArrayList<>();
		try (PreparedStatement statement = connection.prepareStatement(LOGINS + condition + " ORDER BY l.id"))
		{
			statement.setInt(1, employeeId);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					logins.add(new Login(rs.getInt(1), rs.getString(2)));
			}
		}
		return logins;
	}

	private void relay(Login login, String method, JSONObject params)
	{
		GenericRequest request = GenericRequest.build("message", method, params);
		relay.execute(() -> {
			for (ConnectionSession session : server.getConnectionSessions())
			{
				if (!login.clientUuid().equals(server.getClientUuid(session)))
					continue;
				try
				{
					GenericResponse.parseFrom(server.sendGeneric(session, login.id(), request));
				}
				catch (GenericException | RemoteException | InvalidProtocolBufferException e)
				{
					LOG.warn("message/" + method + " an die LoginSession " + login.id() + " ist fehlgeschlagen: " + e.getLocalizedMessage());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		});
	}
}
