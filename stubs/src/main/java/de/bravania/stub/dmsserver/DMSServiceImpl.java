// Stands in for the maker's DMS server: its "DMSService" (connect, reconnect, companies, login, logout, application start/close, uploads, file handle operations).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.communication.service.client.ClientServiceMessages;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;
import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Dienst "DMSService": logische Verbindung der Clients, Firmenliste, An- und Abmeldung, Start und Ende von
 * Anwendungen, Hochladen von Dateien, Tabelle der geöffneten Dateien. Alle Antworten entstehen aus der Anfrage und der Datenbank.
 */
public class DMSServiceImpl implements Service
{
	private static final Logger	LOG						= LoggerFactory.getLogger(DMSServiceImpl.class);

	/** Fehlercode einer fehlgeschlagenen Anmeldung */
	private static final int	CODE_AUTHENTICATION		= 100;
	/** Fehlercode einer Anmeldung, die die Lizenz nicht erlaubt */
	private static final int	CODE_LICENSE			= 1565;
	/** Fehlercode eines unbekannten Clients, einer unbekannten Sitzung oder falscher Angaben */
	private static final int	CODE_UNKNOWN			= -20;

	private final DMSServer		server;

	public DMSServiceImpl(DMSServer server)
	{
		this.server = server;
	}

	@Override
	public String getServiceName()
	{
		return "DMSService";
	}

	@Override
	public ServiceMethod[] getServiceMethods()
	{
		return new ServiceMethod[] { new ServiceMethod(1, "getFirmen", "Liste der Firmen"), new ServiceMethod(6, "logout", "Abmelden"),
				new ServiceMethod(10, "uploadVariousData", "Dateien hochladen"),				new ServiceMethod(11, "connect", "Logische Verbindung"), new ServiceMethod(12, "reconnect", "Logische Verbindung erneuern"),
				new ServiceMethod(13, "applicationStart", "Start einer Anwendung"), new ServiceMethod(14, "applicationClose", "Ende einer Anwendung"),
				new ServiceMethod(15, "login", "Anmelden"), new ServiceMethod(16, "fileHandleOperations", "Dateioperationen einer Anwendung") };
	}

	@Override
	public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
	{
		try
		{
			switch (targetMethod)
			{
				case 1:
					return getFirmen().toByteArray();
				case 6:
					logout(session, DMSServiceMessages.LogoutUserRequest.parseFrom(message.getData()));
					return null;
				case 10:
					uploadVariousData(session, DMSServiceMessages.UploadVariousDataRequest.parseFrom(message.getData()));
					return null;
				case 11:
					return connect(session, DMSServiceMessages.ConnectRequest.parseFrom(message.getData())).toByteArray();
				case 12:
					return reconnect(session, DMSServiceMessages.ConnectRequest.parseFrom(message.getData())).toByteArray();
				case 13:
					return applicationStart(session, DMSServiceMessages.ApplicationStartRequest.parseFrom(message.getData())).toByteArray();
				case 14:
					applicationClose(session, DMSServiceMessages.ApplicationCloseRequest.parseFrom(message.getData()));
					return null;
				case 15:
					return login(session, DMSServiceMessages.LoginRequest.parseFrom(message.getData())).toByteArray();
				case 16:
					fileHandleOperations(session, DMSServiceMessages.FileHandleOperationsRequest.parseFrom(message.getData()));
					return null;
				default:
					throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
			}
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new ServiceException(CODE_UNKNOWN, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
		}
		catch (SQLException e)
		{
			LOG.error("Datenbankfehler in DMSService #" + targetMethod, e);
			throw new ServiceException(-30, "Datenbankfehler: " + e.getLocalizedMessage());
		}
	}

	private DMSServiceMessages.ConnectResponse connect(ConnectionSession session, DMSServiceMessages.ConnectRequest request) throws SQLException, ServiceException
	{
		Map<String, String> params = toMap(request);
		registerClient(session, params);
		closeLoginSessions(params.get("uuid"));
		return DMSServiceMessages.ConnectResponse.newBuilder().addAllParams(serverProperties(params)).setServiceCondition(new JSONObject().toString())
				.build();
	}

	/**
	 * Ein neues connect (kein reconnect) kommt von einem neu gestarteten Client: seine früheren LoginSessions samt Programmen und
	 * offenen Dateien sind beendet.
	 */
	private void closeLoginSessions(String uuid) throws SQLException
	{
		try (Connection connection = server.getDatabase().getConnection())
		{
			String openLoginSessions = "SELECT id FROM login_sessions WHERE client_uuid = ? AND closed_at IS NULL";
			execute(connection, "DELETE FROM open_files WHERE application_session_id IN (SELECT id FROM application_sessions WHERE login_session_id IN ("
					+ openLoginSessions + "))", uuid);
			execute(connection, "UPDATE application_sessions SET closed_at = now() WHERE closed_at IS NULL AND login_session_id IN (" + openLoginSessions + ")", uuid);
			execute(connection, "UPDATE login_sessions SET closed_at = now() WHERE client_uuid = ? AND closed_at IS NULL", uuid);
		}
	}

	private DMSServiceMessages.ReconnectResponse reconnect(ConnectionSession session, DMSServiceMessages.ConnectRequest request)
			throws SQLException, ServiceException
	{
		Map<String, String> params = toMap(request);
		String uuid = params.get("uuid");
		if (uuid == null || !server.isRegisteredInThisRun(uuid))
			throw new ServiceException(CODE_UNKNOWN, "Der Client " + uuid + " ist nicht bekannt, bitte neu verbinden");
		registerClient(session, params);
		DMSServiceMessages.ReconnectResponse.Builder response = DMSServiceMessages.ReconnectResponse.newBuilder().addAllParams(serverProperties(params))
				.setServiceCondition(new JSONObject().toString());
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT id FROM login_sessions WHERE client_uuid = ? AND closed_at IS NULL ORDER BY id"))
		{
			statement.setString(1, uuid);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					response.addLoginSessionId(rs.getInt(1));
			}
			server.getMessageRoute().clientConnectionChanged(connection, uuid);
		}
		return response.build();
	}

	private DMSServiceMessages.GetFirmenResponse getFirmen() throws SQLException
	{
		DMSServiceMessages.GetFirmenResponse.Builder response = DMSServiceMessages.GetFirmenResponse.newBuilder();
		try (Connection connection = server.getDatabase().getConnection();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT company_code, name FROM companies ORDER BY company_code"))
		{
			while (rs.next())
			{
				response.addFirmen(DMSServiceMessages.GetFirmenResponse.Firma.newBuilder().setFirmenNr(rs.getInt(1)).setBezeichnung(rs.getString(2)));
			}
		}
		return response.build();
	}

	private DMSServiceMessages.LoginResponse login(ConnectionSession session, DMSServiceMessages.LoginRequest request) throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		try (Connection connection = server.getDatabase().getConnection())
		{
			String displayName;
			boolean admin;
			try (PreparedStatement statement = connection.prepareStatement("SELECT password, display_name, admin, licence_valid_until < current_date FROM users WHERE kuerzel = ?"))
			{
				statement.setString(1, request.getUsername());
				try (ResultSet rs = statement.executeQuery())
				{
					if (!rs.next() || !DMSServer.passwordMatches(rs.getString(1), request.getPassword()))
						throw new ServiceException(CODE_AUTHENTICATION, "Benutzername oder Passwort ist falsch");
					if (rs.getBoolean(4))
						throw new ServiceException(CODE_LICENSE, "Die Lizenz des Benutzers " + request.getUsername() + " ist abgelaufen");
					displayName = rs.getString(2);
					admin = rs.getBoolean(3);
				}
			}

			EmployeeDto employee = null;
			Integer companyCode = null;
			if (request.getFirma() != -1)
			{
				companyCode = request.getFirma();
				employee = ServerDatabase.findEmployee(connection, request.getUsername(), companyCode);
				if (employee == null && !(admin && ServerDatabase.companyExists(connection, companyCode)))
					throw new ServiceException(CODE_AUTHENTICATION, "Der Benutzer " + request.getUsername() + " ist für die Firma " + companyCode
							+ " nicht freigeschaltet");
			}

			int loginSessionId;
			try (PreparedStatement statement = connection.prepareStatement(
					"INSERT INTO login_sessions (client_uuid, kuerzel, company_code, employee_id, program_uid, client_port) VALUES (?, ?, ?, ?, ?, ?) RETURNING id"))
			{
				statement.setString(1, uuid);
				statement.setString(2, request.getUsername());
				statement.setObject(3, companyCode);
				statement.setObject(4, employee != null ? employee.getId() : null);
				statement.setInt(5, request.getProgramUid());
				statement.setObject(6, request.getProgramUid() == 1 ? request.getClientPort() : null);
				try (ResultSet rs = statement.executeQuery())
				{
					rs.next();
					loginSessionId = rs.getInt(1);
				}
			}
			String dmsSessionId = null;
			if (request.getProgramUid() == 1)
			{
				// Die Session-ID des DMS wird aus der LoginSession gebildet (Wortzeichen, wie SETDMSSESSION sie erwartet)
				dmsSessionId = String.format("S%06d", loginSessionId);
				try (PreparedStatement statement = connection.prepareStatement("UPDATE login_sessions SET dms_session_id = ? WHERE id = ?"))
				{
					statement.setString(1, dmsSessionId);
					statement.setInt(2, loginSessionId);
					statement.executeUpdate();
				}
			}
			int applicationSessionId = insertApplicationSession(connection, loginSessionId, request.getProgramUid());

			DMSServiceMessages.LoginResponse.Builder response = DMSServiceMessages.LoginResponse.newBuilder().setUsername(displayName).setAdmin(admin)
					.setLoginSessionId(loginSessionId).setApplicationSessionId(applicationSessionId).setServiceCondition(new JSONObject().toString());
			if (employee != null)
				response.setMitarbeiter(employee.toJSON().toString());
			if (dmsSessionId != null)
				response.setLoginInfos(new JSONObject().put("dmsSessionId", dmsSessionId).toString());
			LOG.info("Anmeldung " + request.getUsername() + " (Firma " + request.getFirma() + ", Programm " + request.getProgramUid() + "): LoginSession "
					+ loginSessionId);
			return response.build();
		}
	}

	private void logout(ConnectionSession session, DMSServiceMessages.LogoutUserRequest request) throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		try (Connection connection = server.getDatabase().getConnection())
		{
			try (PreparedStatement statement = connection.prepareStatement(
					"UPDATE login_sessions SET closed_at = now() WHERE id = ? AND client_uuid = ? AND closed_at IS NULL"))
			{
				statement.setInt(1, request.getLoginSessionId());
				statement.setString(2, uuid);
				if (statement.executeUpdate() == 0)
					throw new ServiceException(CODE_UNKNOWN, "Die LoginSession " + request.getLoginSessionId() + " ist nicht angemeldet");
			}
			try (PreparedStatement statement = connection.prepareStatement(
					"UPDATE application_sessions SET closed_at = now() WHERE login_session_id = ? AND closed_at IS NULL"))
			{
				statement.setInt(1, request.getLoginSessionId());
				statement.executeUpdate();
			}
			try (PreparedStatement statement = connection.prepareStatement(
					"DELETE FROM open_files WHERE application_session_id IN (SELECT id FROM application_sessions WHERE login_session_id = ?)"))
			{
				statement.setInt(1, request.getLoginSessionId());
				statement.executeUpdate();
			}
			server.getMessageRoute().loginSessionClosed(connection, request.getLoginSessionId());
		}
	}

	private DMSServiceMessages.ApplicationStartRespose applicationStart(ConnectionSession session, DMSServiceMessages.ApplicationStartRequest request)
			throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		try (Connection connection = server.getDatabase().getConnection())
		{
			requireOpenLoginSession(connection, uuid, request.getLoginSessionId());
			int applicationSessionId = insertApplicationSession(connection, request.getLoginSessionId(), request.getApplicationId());
			return DMSServiceMessages.ApplicationStartRespose.newBuilder().setApplicationSessionId(applicationSessionId).build();
		}
	}

	private void applicationClose(ConnectionSession session, DMSServiceMessages.ApplicationCloseRequest request) throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		try (Connection connection = server.getDatabase().getConnection())
		{
			// one-way calls may be handled after the logout that followed them, which already closed the
			// application session: the close reason is still recorded then
			try (PreparedStatement statement = connection.prepareStatement(
					"UPDATE application_sessions SET closed_at = coalesce(closed_at, now()), close_reason = ? WHERE id = ? AND login_session_id = ? "
							+ "AND close_reason IS NULL AND login_session_id IN (SELECT id FROM login_sessions WHERE client_uuid = ?)"))
			{
				statement.setInt(1, request.getCloseReason());
				statement.setInt(2, request.getApplicationSessionId());
				statement.setInt(3, request.getLoginSessionId());
				statement.setString(4, uuid);
				if (statement.executeUpdate() == 0)
					throw new ServiceException(CODE_UNKNOWN, "Die Anwendungssitzung " + request.getApplicationSessionId() + " läuft nicht");
			}
			try (PreparedStatement statement = connection.prepareStatement("DELETE FROM open_files WHERE application_session_id = ?"))
			{
				statement.setInt(1, request.getApplicationSessionId());
				statement.executeUpdate();
			}
		}
	}

	/**
	 * Lädt die Dateien hoch; ist ein Channel angegeben, meldet der ClientService des Clients Beginn, Fortschritt und Ende (bei einem
	 * Fehler mit seiner Meldung).
	 */
	private void uploadVariousData(ConnectionSession session, DMSServiceMessages.UploadVariousDataRequest request) throws SQLException, ServiceException
	{
		Integer channelId = request.hasProgressChannelId() ? request.getProgressChannelId() : null;
		if (channelId == null)
		{
			storeUploadedFiles(session, request, null);
			return;
		}
		callClientService(session, 1,
				ClientServiceMessages.StartProgressRequest.newBuilder().setChannelId(channelId).setSteps(request.getFilesCount()).build().toByteArray());
		ClientServiceMessages.EndProgressRequest.Builder end = ClientServiceMessages.EndProgressRequest.newBuilder().setChannelId(channelId);
		try
		{
			storeUploadedFiles(session, request, channelId);
		}
		catch (Exception e)
		{
			end.setFaultMessage(e.getLocalizedMessage());
			throw e;
		}
		finally
		{
			callClientService(session, 3, end.build().toByteArray());
		}
	}

	/**
	 * Liest die Dateien des Clients (der Server läuft auf seinem Rechner; Namen relativ zum Basisverzeichnis, falls angegeben) und
	 * legt sie in db_file (Dienst "upload") ab: alle oder, wenn eine fehlt, keine. Danach werden sie auf Wunsch gelöscht.
	 *
	 * @param channelId	Erhält nach jeder Datei ihren Fortschritt; null: keiner
	 */
	private void storeUploadedFiles(ConnectionSession session, DMSServiceMessages.UploadVariousDataRequest request, Integer channelId)
			throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		List<Path> files = new ArrayList<>();
		try
		{
			long total = 0;
			for (String name : request.getFilesList())
			{
				Path file = request.hasBasePath() ? Paths.get(request.getBasePath(), name) : Paths.get(name);
				if (!Files.isRegularFile(file))
					throw new ServiceException(CODE_UNKNOWN, "Die Datei " + file + " wurde nicht gefunden");
				files.add(file);
				total += Files.size(file);
			}
			try (Connection connection = server.getDatabase().getConnection())
			{
				connection.setAutoCommit(false);
				long done = 0;
				for (int i = 0; i < files.size(); i++)
				{
					byte[] data = Files.readAllBytes(files.get(i));
					execute(connection, "INSERT INTO db_file (service, name, data) VALUES ('upload', ?, ?)", request.getFiles(i), data);
					done += data.length;
					if (channelId != null)
						callClientService(session, 2, ClientServiceMessages.SetProgressRequest.newBuilder().setChannelId(channelId).setStep(i + 1)
								.setStepDescription(files.get(i).getFileName().toString()).setMaximum(total).setValue(done)
								.setValueText(kiloBytes(done) + " von " + kiloBytes(total)).build().toByteArray());
				}
				connection.commit();
			}
			if (request.getDeleteOnFinish())
			{
				for (Path file : files)
					Files.delete(file);
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(-30, "Fehler beim Zugriff auf die Dateien: " + e.getLocalizedMessage());
		}
		LOG.info("Client " + uuid + " hat " + files.size() + " Dateien hochgeladen");
	}

	private static String kiloBytes(long bytes)
	{
		return (bytes + 1023) / 1024 + " KB";
	}

	/**
	 * Ruft den ClientService des Clients auf; kann er den Fortschritt nicht anzeigen, geht der Upload trotzdem weiter.
	 */
	private static void callClientService(ConnectionSession session, int method, byte[] data)
	{
		try
		{
			session.callRemoteMethod("ClientService", (short) method, data);
		}
		catch (RemoteException e)
		{
			LOG.warn("Der Fortschritt konnte dem Client nicht gemeldet werden (ClientService #" + method + "): " + e.getLocalizedMessage());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Führt die Tabelle der geöffneten Dateien einer Anwendungssitzung nach den Operationen ihres IO-Logs: 1 öffnet (Datei, Modus,
	 * Sperre), 3, 5 und 7 (Ende der Leseoperationen 2, 3 und 4) halten bei Status "0x" den gelesenen Satz, 11 und 13 (Ende der
	 * Operationen 6 und 7) geben ihn bei Status "0x" frei, 99 schließt.
	 */
	private void fileHandleOperations(ConnectionSession session, DMSServiceMessages.FileHandleOperationsRequest request)
			throws SQLException, ServiceException
	{
		String uuid = requireClient(session);
		try (Connection connection = server.getDatabase().getConnection())
		{
			requireOpenLoginSession(connection, uuid, request.getLoginSessionId());
			int applicationSessionId = request.getApplicationSessionId();
			try (PreparedStatement statement = connection.prepareStatement(
					"SELECT 1 FROM application_sessions WHERE id = ? AND login_session_id = ? AND closed_at IS NULL"))
			{
				statement.setInt(1, applicationSessionId);
				statement.setInt(2, request.getLoginSessionId());
				try (ResultSet rs = statement.executeQuery())
				{
					if (!rs.next())
						throw new ServiceException(CODE_UNKNOWN, "Die Anwendungssitzung " + applicationSessionId + " läuft nicht");
				}
			}
			for (DMSServiceMessages.FileHandleOperation operation : request.getFileHandleOperationsList())
			{
				int handleNumber = operation.getHandleNumber();
				boolean success = operation.getStatusCodeA().startsWith("0");
				switch (operation.getOperation())
				{
					case 1:
						execute(connection, "INSERT INTO open_files (application_session_id, handle_number, file, open_mode, with_lock) VALUES (?, ?, ?, ?, ?) "
								+ "ON CONFLICT (application_session_id, handle_number) DO UPDATE SET file = EXCLUDED.file, open_mode = EXCLUDED.open_mode, "
								+ "with_lock = EXCLUDED.with_lock, primary_key = ''", applicationSessionId, handleNumber, operation.getFile(),
								operation.getOpenMode(), operation.getWithLock());
						break;
					case 3:
					case 5:
					case 7:
						if (success)
							execute(connection, "UPDATE open_files SET primary_key = ? WHERE application_session_id = ? AND handle_number = ?",
									operation.getPrimaryKey(), applicationSessionId, handleNumber);
						break;
					case 11:
					case 13:
						if (success)
							execute(connection, "UPDATE open_files SET primary_key = '' WHERE application_session_id = ? AND handle_number = ?",
									applicationSessionId, handleNumber);
						break;
					case 99:
						execute(connection, "DELETE FROM open_files WHERE application_session_id = ? AND handle_number = ?", applicationSessionId,
								handleNumber);
						break;
					default:
						throw new ServiceException(CODE_UNKNOWN, "Unbekannte Dateioperation: " + operation.getOperation());
				}
			}
		}
	}

	private static void execute(Connection connection, String sql, Object... values) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
				statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}

	private void registerClient(ConnectionSession session, Map<String, String> params) throws SQLException, ServiceException
	{
		String uuid = params.get("uuid");
		if (uuid == null || uuid.isEmpty())
			throw new ServiceException(CODE_UNKNOWN, "Der Parameter uuid fehlt");
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO clients (uuid, hostname, username, client_name, user_domain, dns_domain, connected, connected_at, last_seen) "
								+ "VALUES (?, ?, ?, ?, ?, ?, true, now(), now()) ON CONFLICT (uuid) DO UPDATE SET hostname = EXCLUDED.hostname, "
								+ "username = EXCLUDED.username, client_name = EXCLUDED.client_name, user_domain = EXCLUDED.user_domain, "
								+ "dns_domain = EXCLUDED.dns_domain, connected = true, connected_at = now(), last_seen = now()"))
		{
			statement.setString(1, uuid);
			statement.setString(2, params.get("hostname"));
			statement.setString(3, params.get("username"));
			statement.setString(4, params.get("clientname"));
			statement.setString(5, params.get("userdomain"));
			statement.setString(6, params.get("dnsdomain"));
			statement.executeUpdate();
		}
		server.registerClient(session, uuid);
		LOG.info("Client " + uuid + " (" + params.get("hostname") + ") ist verbunden");
	}

	/**
	 * Die Server-Properties für den Client: Zugang zur Datenbank und Abweichung der Uhrzeit des Clients.
	 */
	private List<DMSServiceMessages.KeyValue> serverProperties(Map<String, String> params) throws ServiceException
	{
		Map<String, String> properties = new HashMap<>();
		ServerDatabase database = server.getDatabase();
		properties.put("db.host", server.getSetting(DMSServer.KEY_CLIENT_DB_HOST));
		properties.put("db.port", Integer.toString(database.getPort()));
		properties.put("db.database", database.getDatabaseName());
		properties.put("db.user", database.getUser());
		try
		{
			properties.put("db.pass", Crypter.encrypt(database.getPassword(), StandardCharsets.UTF_8));
		}
		catch (CrypterException e)
		{
			throw new ServiceException(-30, "Das Datenbank-Passwort konnte nicht verschlüsselt werden: " + e.getLocalizedMessage());
		}
		String localtime = params.get("localtime");
		if (localtime != null && localtime.matches("\\d+"))
			properties.put("client.localtime.diff", Long.toString(System.currentTimeMillis() - Long.parseLong(localtime)));
		properties.put("client.localtime.diff.max-deviation", server.getSetting(DMSServer.KEY_MAX_DEVIATION));
		properties.put("test-environment", server.getSetting(DMSServer.KEY_TEST_ENVIRONMENT));

		List<DMSServiceMessages.KeyValue> keyValues = new ArrayList<>();
		for (Map.Entry<String, String> entry : properties.entrySet())
			keyValues.add(DMSServiceMessages.KeyValue.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
		return keyValues;
	}

	private String requireClient(ConnectionSession session) throws ServiceException
	{
		String uuid = server.getClientUuid(session);
		if (uuid == null)
			throw new ServiceException(CODE_UNKNOWN, "Der Client hat sich nicht mit connect angemeldet");
		return uuid;
	}

	private static void requireOpenLoginSession(Connection connection, String uuid, int loginSessionId) throws SQLException, ServiceException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM login_sessions WHERE id = ? AND client_uuid = ? AND closed_at IS NULL"))
		{
			statement.setInt(1, loginSessionId);
			statement.setString(2, uuid);
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next())
					throw new ServiceException(CODE_UNKNOWN, "Die LoginSession " + loginSessionId + " ist nicht angemeldet");
			}
		}
	}

	private static int insertApplicationSession(Connection connection, int loginSessionId, int applicationId) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO application_sessions (login_session_id, application_id) VALUES (?, ?) RETURNING id"))
		{
			statement.setInt(1, loginSessionId);
			statement.setInt(2, applicationId);
			try (ResultSet rs = statement.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static Map<String, String> toMap(DMSServiceMessages.ConnectRequest request)
	{
		Map<String, String> params = new HashMap<>();
		for (DMSServiceMessages.KeyValue keyValue : request.getParamsList())
			params.put(keyValue.getKey(), keyValue.getValue());
		return params;
	}
}
