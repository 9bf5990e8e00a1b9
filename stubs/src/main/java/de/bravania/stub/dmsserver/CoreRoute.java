// Stands in for the maker's DMS server: the generic target "core" (time, employees, file status codes, open files, users, COBOL programs, configuration, reboot, keepalive).
package de.bravania.stub.dmsserver;

import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.CobolParameterDto;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.renvofen.commons.DateUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Methoden des generischen Ziels "core". Jede Antwort wird aus den Parametern und der Datenbank gebildet.
 */
public class CoreRoute
{
	private static final Logger	LOG				= LoggerFactory.getLogger(CoreRoute.class);

	/** Format der Konfiguration bei getConfiguration/setConfiguration */
	private static final int	CONFIG_VERSION	= 1;

	/** Wartezeit in Millisekunden zwischen der Antwort auf rebootServer und dem Neustart */
	private static final int	REBOOT_DELAY	= 1000;

	private static final String	SESSION_COLUMNS	= "SELECT DISTINCT c.uuid, c.client_name, c.hostname, l.id AS login_session_id, u.display_name, "
			+ "e.id, e.company_code, e.first_name, e.last_name, a.id AS application_session_id, a.application_id FROM clients c ";

	/** Die Cobol-Programme dieses Servers nach program-id */
	private static final Map<String, CobolProgram>	COBOL_PROGRAMS	= Map.of("GROSS", CoreRoute::upperCase, "SUMME", CoreRoute::sum, "DATUM",
			CoreRoute::formatDate);

	private final DMSServer		server;

	/**
	 * Ein Programm für executeCobolProgram: setzt die Rückgabewerte in die Parameter.
	 */
	private interface CobolProgram
	{
		void call(CobolParameterDto[] parameters) throws GenericException;
	}

	public CoreRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param clientUuid	Der mit connect angemeldete Client der Verbindung oder null
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession oder null
	 */
	public GenericResponse process(String clientUuid, Integer loginSessionId, GenericRequest request) throws GenericException
	{
		JSONObject params = request.getParams();
		try (Connection connection = server.getDatabase().getConnection())
		{
			switch (request.getMethod())
			{
				case "getLocalTime":
					return new GenericResponse(new JSONObject().put("time", now()));
				case "getValidCompanyEmployee":
					return getValidCompanyEmployee(connection, params);
				case "getEmployeeById":
					return getEmployeeById(connection, params);
				case "sendFileStatusCodes":
					return sendFileStatusCodes(connection, clientUuid, loginSessionId, params);
				case "getOpenFiles":
					return getOpenFiles(connection, params);
				case "getConnectedUsersInfos":
					return new GenericResponse(new JSONObject().put("clientSessions", clientSessions(connection, SESSION_COLUMNS
							+ "LEFT JOIN login_sessions l ON l.client_uuid = c.uuid AND l.closed_at IS NULL LEFT JOIN users u ON u.kuerzel = l.kuerzel "
							+ "LEFT JOIN employees e ON e.id = l.employee_id LEFT JOIN application_sessions a ON a.login_session_id = l.id AND a.closed_at IS NULL "
							+ "WHERE c.connected ORDER BY 1, 4, 10", new ArrayList<>())));
				case "executeCobolProgram":
					return executeCobolProgram(params);
				case "getConfiguration":
					return getConfiguration(connection, params);
				case "setConfiguration":
					return setConfiguration(connection, params);
				case "rebootServer":
					return rebootServer(params);
				case "keepalive":
					return keepalive(connection, clientUuid);
				default:
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: core/" + request.getMethod());
			}
		}
		catch (SQLException e)
		{
			LOG.error("Datenbankfehler in core/" + request.getMethod(), e);
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
		catch (JSONException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
	}

	private GenericResponse getValidCompanyEmployee(Connection connection, JSONObject params) throws SQLException, GenericException
	{
		GenericRequest.requireParameter(params, "companyCode");
		JSONArray employees = new JSONArray();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT id, company_code, first_name, last_name FROM employees WHERE company_code = ? AND active ORDER BY id"))
		{
			statement.setInt(1, params.getInt("companyCode"));
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					employees.put(ServerDatabase.readEmployee(rs).toJSON());
			}
		}
		return new GenericResponse(new JSONObject().put("employee", employees));
	}

	private GenericResponse getEmployeeById(Connection connection, JSONObject params) throws SQLException, GenericException
	{
		GenericRequest.requireParameter(params, "id");
		try (PreparedStatement statement = connection.prepareStatement("SELECT id, company_code, first_name, last_name FROM employees WHERE id = ?"))
		{
			statement.setInt(1, params.getInt("id"));
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next())
					throw new GenericException("Der Mitarbeiter " + params.getInt("id") + " ist nicht bekannt");
				return new GenericResponse(new JSONObject().put("employee", ServerDatabase.readEmployee(rs).toJSON()));
			}
		}
	}

	private GenericResponse sendFileStatusCodes(Connection connection, String clientUuid, Integer loginSessionId, JSONObject params)
			throws SQLException, GenericException
	{
		GenericRequest.requireParameter(params, "fileStatusCodes");
		JSONArray fileStatusCodes = params.getJSONArray("fileStatusCodes");
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO file_status_codes "
				+ "(client_uuid, login_session_id, application_id, status_time, status_a, status_b, datei, programm_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			for (int i = 0; i < fileStatusCodes.length(); i++)
			{
				JSONObject fileStatusCode = fileStatusCodes.getJSONObject(i);
				statement.setString(1, clientUuid);
				statement.setObject(2, loginSessionId);
				statement.setInt(3, fileStatusCode.getInt("applicationId"));
				statement.setTimestamp(4, new Timestamp(fileStatusCode.getLong("time")));
				statement.setString(5, fileStatusCode.optString("statusA", null));
				statement.setString(6, fileStatusCode.optString("statusB", null));
				statement.setString(7, fileStatusCode.optString("datei", null));
				statement.setString(8, fileStatusCode.optString("programmName", null));
				statement.executeUpdate();
			}
		}
		return new GenericResponse(new JSONObject().put("stored", fileStatusCodes.length()));
	}

	/**
	 * Die Sitzungen, die eine passende Datei geöffnet haben. Filter (alle optional): name, primaryKey, open-mode.
	 */
	private GenericResponse getOpenFiles(Connection connection, JSONObject params) throws SQLException
	{
		JSONObject filter = params.optJSONObject("filter", new JSONObject());
		StringBuilder sql = new StringBuilder(SESSION_COLUMNS).append("JOIN login_sessions l ON l.client_uuid = c.uuid JOIN users u ON u.kuerzel = l.kuerzel ")
				.append("LEFT JOIN employees e ON e.id = l.employee_id JOIN application_sessions a ON a.login_session_id = l.id ")
				.append("JOIN open_files o ON o.application_session_id = a.id WHERE l.closed_at IS NULL AND a.closed_at IS NULL");
		List<Object> values = new ArrayList<>();
		if (filter.has("name"))
		{
			sql.append(" AND lower(o.file) = lower(?)");
			values.add(filter.getString("name"));
		}
		if (filter.has("primaryKey"))
		{
			sql.append(" AND o.primary_key = ?");
			values.add(filter.getString("primaryKey"));
		}
		if (filter.has("open-mode"))
		{
			sql.append(" AND o.open_mode = ?");
			values.add(filter.getInt("open-mode"));
		}
		sql.append(" ORDER BY 1, 4, 10");
		return new GenericResponse(new JSONObject().put("clientSessions", clientSessions(connection, sql.toString(), values)));
	}

	/**
	 * Baut aus den Zeilen von {@link #SESSION_COLUMNS} die Arbeitsplätze mit ihren Login- und Anwendungssitzungen, in der Form, die
	 * {@link ClientSessionDto} liest.
	 */
	private static JSONArray clientSessions(Connection connection, String sql, List<Object> values) throws SQLException
	{
		Map<String, JSONObject> clients = new LinkedHashMap<>();
		Map<Integer, JSONObject> loginSessions = new LinkedHashMap<>();
		try (PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < values.size(); i++)
				statement.setObject(i + 1, values.get(i));
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
				{
					String uuid = rs.getString("uuid");
					JSONObject client = clients.get(uuid);
					if (client == null)
					{
						client = new JSONObject().put("clientUUID", uuid).put("clientName", rs.getString("client_name")).put("hostName", rs.getString("hostname"))
								.put("loginSessions", new JSONArray());
						clients.put(uuid, client);
					}
					int loginSessionId = rs.getInt("login_session_id");
					if (rs.wasNull())
						continue;
					JSONObject loginSession = loginSessions.get(loginSessionId);
					if (loginSession == null)
					{
						loginSession = new JSONObject().put("name", rs.getString("display_name")).put("applicationSessions", new JSONArray());
						if (rs.getObject("id") != null)
							loginSession.put("employee", ServerDatabase.readEmployee(rs).toJSON());
						loginSessions.put(loginSessionId, loginSession);
						client.getJSONArray("loginSessions").put(loginSession);
					}
					int applicationSessionId = rs.getInt("application_session_id");
					if (!rs.wasNull())
						loginSession.getJSONArray("applicationSessions")
								.put(new JSONObject().put("sessionId", applicationSessionId).put("applicationId", rs.getInt("application_id")));
				}
			}
		}
		JSONArray result = new JSONArray();
		for (JSONObject client : clients.values())
			result.put(ClientSessionDto.parseClientSessionInfo(client).toJSON());
		return result;
	}

	/**
	 * Führt ein Programm der Programmtabelle {@link #COBOL_PROGRAMS} aus: es berechnet aus den übergebenen Parametern die
	 * zurückgegebenen.
	 */
	private static GenericResponse executeCobolProgram(JSONObject params) throws GenericException
	{
		GenericRequest.requireParameter(params, "program");
		GenericRequest.requireParameter(params, "cobolParameter");
		String program = params.getString("program");
		CobolProgram cobolProgram = COBOL_PROGRAMS.get(program);
		if (cobolProgram == null)
			throw new GenericException("Das Cobol-Programm " + program + " ist auf dem Server nicht vorhanden");
		CobolParameterDto[] cobolParameters = CobolParameterDto.parseCobolParameter(params.getJSONArray("cobolParameter"));
		for (CobolParameterDto cobolParameter : cobolParameters)
		{
			if ("int".equals(cobolParameter.getType()) && !cobolParameter.getValue().matches("-?\\d+"))
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Kein ganzzahliger Wert: " + cobolParameter.getValue());
		}
		cobolProgram.call(cobolParameters);
		JSONArray result = new JSONArray();
		for (CobolParameterDto cobolParameter : cobolParameters)
			result.put(cobolParameter.toJSON());
		return new GenericResponse(new JSONObject().put("result", program + " beendet mit " + cobolParameters.length + " Parametern").put("cobolParameter", result));
	}

	/**
	 * GROSS: jeder Text-Parameter in Großbuchstaben.
	 */
	private static void upperCase(CobolParameterDto[] parameters)
	{
		for (CobolParameterDto parameter : parameters)
		{
			if ("string".equals(parameter.getType()))
				parameter.setValue(parameter.getValue().toUpperCase(Locale.GERMANY));
		}
	}

	/**
	 * SUMME: der letzte Parameter erhält die Summe der übrigen, alle ganzzahlig.
	 */
	private static void sum(CobolParameterDto[] parameters) throws GenericException
	{
		if (parameters.length == 0)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "SUMME braucht mindestens einen Parameter für das Ergebnis");
		int sum = 0;
		for (int i = 0; i < parameters.length; i++)
		{
			if (!"int".equals(parameters[i].getType()))
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "SUMME: Parameter " + (i + 1) + " ist nicht ganzzahlig");
			if (i < parameters.length - 1)
				sum += Integer.parseInt(parameters[i].getValue());
		}
		parameters[parameters.length - 1].setValue(Integer.toString(sum));
	}

	/**
	 * DATUM: der erste Parameter ist ein Datum JJJJMMTT, der zweite erhält es als Text TT.MM.JJJJ.
	 */
	private static void formatDate(CobolParameterDto[] parameters) throws GenericException
	{
		if (parameters.length != 2)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "DATUM braucht zwei Parameter: Datum JJJJMMTT und Ergebnis");
		try
		{
			LocalDate date = LocalDate.parse(parameters[0].getValue(), DateTimeFormatter.BASIC_ISO_DATE);
			parameters[1].setType("string");
			parameters[1].setValue(date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
		}
		catch (DateTimeParseException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "DATUM: kein Datum JJJJMMTT: " + parameters[0].getValue());
		}
	}

	private static GenericResponse getConfiguration(Connection connection, JSONObject params) throws SQLException, GenericException
	{
		String module = module(params);
		StringWriter config = new StringWriter();
		try
		{
			readConfiguration(connection, module).store(config, "Konfiguration " + module);
		}
		catch (IOException e)
		{
			throw new GenericException(e);
		}
		return new GenericResponse(new JSONObject().put("module", module).put("version", CONFIG_VERSION).put("config", config.toString()));
	}

	/**
	 * Übernimmt die Konfiguration eines Moduls. Jeder geänderte, neue oder entfernte Schlüssel wird gemeldet ("result" 1: wird nach
	 * einem Neustart aktiv).
	 */
	private static GenericResponse setConfiguration(Connection connection, JSONObject params) throws SQLException, GenericException
	{
		String module = module(params);
		GenericRequest.requireParameter(params, "version");
		GenericRequest.requireParameter(params, "config");
		if (params.getInt("version") != CONFIG_VERSION)
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Nicht unterstützte Version der Konfiguration: " + params.getInt("version"));
		Properties newConfig = new Properties();
		try
		{
			newConfig.load(new StringReader(params.getString("config")));
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Die Konfiguration ist nicht lesbar: " + e.getMessage());
		}
		Properties oldConfig = readConfiguration(connection, module);
		JSONArray rejected = rejectedKeys(connection, module, newConfig, oldConfig);
		if (!rejected.isEmpty())
			return new GenericResponse(new JSONObject().put("module", module).put("version", CONFIG_VERSION).put("resultEntries", rejected));
		JSONArray resultEntries = new JSONArray();
		TreeSet<String> keys = new TreeSet<>(oldConfig.stringPropertyNames());
		keys.addAll(newConfig.stringPropertyNames());
		try (PreparedStatement upsert = connection.prepareStatement("INSERT INTO server_property (plugin, property_key, property_value) VALUES (?, ?, ?) "
				+ "ON CONFLICT (plugin, property_key) DO UPDATE SET property_value = EXCLUDED.property_value");
				PreparedStatement delete = connection.prepareStatement("DELETE FROM server_property WHERE plugin = ? AND property_key = ?"))
		{
			for (String key : keys)
			{
				String value = newConfig.getProperty(key);
				if (value != null && value.equals(oldConfig.getProperty(key)))
					continue;
				PreparedStatement statement = value != null ? upsert : delete;
				statement.setString(1, module);
				statement.setString(2, key);
				if (value != null)
					statement.setString(3, value);
				statement.executeUpdate();
				resultEntries.put(new JSONObject().put("key", key).put("result", 1)
						.put("message", value != null ? "Geändert, aktiv nach einem Neustart" : "Entfernt, aktiv nach einem Neustart"));
			}
		}
		return new GenericResponse(new JSONObject().put("module", module).put("version", CONFIG_VERSION).put("resultEntries", resultEntries));
	}

	/**
	 * Prüft die neuen und geänderten Werte gegen die Regeln des Moduls (Tabelle server_property_rules).
	 *
	 * @return	Ein Eintrag mit "result" -1 je abgelehntem Schlüssel; dann wird nichts übernommen
	 */
	private static JSONArray rejectedKeys(Connection connection, String module, Properties newConfig, Properties oldConfig) throws SQLException
	{
		JSONArray rejected = new JSONArray();
		try (PreparedStatement statement = connection.prepareStatement("SELECT key_pattern, value_pattern, message FROM server_property_rules WHERE plugin = ?"))
		{
			statement.setString(1, module);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
				{
					for (String key : new TreeSet<>(newConfig.stringPropertyNames()))
					{
						String value = newConfig.getProperty(key);
						if (!value.equals(oldConfig.getProperty(key)) && key.matches(rs.getString(1)) && !value.matches(rs.getString(2)))
							rejected.put(new JSONObject().put("key", key).put("result", -1).put("message", rs.getString(3)));
					}
				}
			}
		}
		return rejected;
	}

	/**
	 * Startet die Kommunikation des Servers kurz nach der Antwort neu, damit die übernommene Konfiguration gilt.
	 */
	private GenericResponse rebootServer(JSONObject params)
	{
		String reason = params.optString("reason", "");
		LOG.info("Neustart angefordert: " + reason);
		Thread reboot = new Thread(() -> {
			try
			{
				Thread.sleep(REBOOT_DELAY);
				server.restart();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}, "dmsserver-reboot");
		reboot.setDaemon(true);
		reboot.start();
		return new GenericResponse(new JSONObject().put("reason", reason).put("delay", REBOOT_DELAY));
	}

	private GenericResponse keepalive(Connection connection, String clientUuid) throws SQLException, GenericException
	{
		if (clientUuid == null)
			throw new GenericException("Der Client hat sich nicht mit connect angemeldet");
		try (PreparedStatement statement = connection.prepareStatement("UPDATE clients SET last_seen = now() WHERE uuid = ?"))
		{
			statement.setString(1, clientUuid);
			statement.executeUpdate();
		}
		try (PreparedStatement statement = connection.prepareStatement("SELECT count(*) FROM login_sessions WHERE client_uuid = ? AND closed_at IS NULL"))
		{
			statement.setString(1, clientUuid);
			try (ResultSet rs = statement.executeQuery())
			{
				rs.next();
				return new GenericResponse(new JSONObject().put("time", now()).put("loginSessions", rs.getInt(1)));
			}
		}
	}

	private static Properties readConfiguration(Connection connection, String module) throws SQLException
	{
		Properties config = new Properties();
		try (PreparedStatement statement = connection.prepareStatement("SELECT property_key, property_value FROM server_property WHERE plugin = ?"))
		{
			statement.setString(1, module);
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					config.setProperty(rs.getString(1), rs.getString(2) != null ? rs.getString(2) : "");
			}
		}
		return config;
	}

	/**
	 * @return	Das Modul der Konfiguration, ohne Angabe "core". Die Eigenschaften des Servers selbst (Modul "") sind ausgenommen.
	 */
	private static String module(JSONObject params) throws GenericException
	{
		String module = params.optString("module", "core");
		if (module.isEmpty())
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Kein Modul angegeben");
		return module;
	}

	private static String now()
	{
		return ZonedDateTime.now().format(DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ss_SSSX);
	}
}
