// Stands in for the maker's DMS server: its PostgreSQL database (creation, tables, sample data, queries).
package de.bravania.stub.dmsserver;

import de.bravania.shared.dto.EmployeeDto;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Datenbank des Servers. Sie wird beim Start angelegt, falls sie fehlt; die Tabellen des Clients
 * (/dmsserver/client-tables.sql) und des Servers (/dmsserver/server-tables.sql) werden angelegt und leere
 * Tabellen mit Beispieldaten gefüllt.
 */
public class ServerDatabase
{
	private static final Logger		LOG				= LoggerFactory.getLogger(ServerDatabase.class);

	private static final Pattern	URL_PATTERN		= Pattern.compile("^jdbc:postgresql://([^/:]+)(?::(\\d+))?/([^?]*)(.*)$");
	private static final Pattern	NAME_PATTERN	= Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

	private final String			maintenanceUrl;
	private final String			databaseName;
	private final String			databaseUrl;
	private final int				port;
	private final Properties		credentials		= new Properties();

	/**
	 * @param maintenanceUrl	JDBC-URL einer bestehenden Datenbank, über die die eigene angelegt wird
	 * @param databaseName	Name der eigenen Datenbank
	 */
	public ServerDatabase(String maintenanceUrl, String databaseName, String user, String password)
	{
		Matcher matcher = URL_PATTERN.matcher(maintenanceUrl);
		if (!matcher.matches())
			throw new IllegalArgumentException("Keine PostgreSQL-JDBC-URL: " + maintenanceUrl);
		if (!NAME_PATTERN.matcher(databaseName).matches())
			throw new IllegalArgumentException("Ungültiger Datenbankname: " + databaseName);
		this.maintenanceUrl = maintenanceUrl;
		this.databaseName = databaseName;
		this.port = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 5432;
		this.databaseUrl = "jdbc:postgresql://" + matcher.group(1) + (matcher.group(2) != null ? ":" + matcher.group(2) : "") + "/" + databaseName
				+ matcher.group(4);
		credentials.setProperty("user", user);
		credentials.setProperty("password", password);
	}

	public String getDatabaseName()
	{
		return databaseName;
	}

	public int getPort()
	{
		return port;
	}

	public String getUser()
	{
		return credentials.getProperty("user");
	}

	public String getPassword()
	{
		return credentials.getProperty("password");
	}

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(databaseUrl, credentials);
	}

	/**
	 * Legt Datenbank und Tabellen an, füllt leere Tabellen mit Beispieldaten, schließt die Sitzungen eines
	 * früheren Laufs und löscht die abgelaufenen Dateien (delete_after).
	 */
	public void prepare() throws SQLException, IOException
	{
		try (Connection connection = DriverManager.getConnection(maintenanceUrl, credentials))
		{
			boolean exists;
			try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
			{
				statement.setString(1, databaseName);
				try (ResultSet rs = statement.executeQuery())
				{
					exists = rs.next();
				}
			}
			if (!exists)
			{
				try (Statement statement = connection.createStatement())
				{
					statement.execute("CREATE DATABASE \"" + databaseName + "\"");
				}
				LOG.info("Datenbank " + databaseName + " wurde angelegt");
			}
		}

		try (Connection connection = getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute(readResource("/dmsserver/client-tables.sql"));
			statement.execute(readResource("/dmsserver/server-tables.sql"));
			seed(connection);
			statement.executeUpdate("UPDATE application_sessions SET closed_at = now() WHERE closed_at IS NULL");
			statement.executeUpdate("UPDATE login_sessions SET closed_at = now() WHERE closed_at IS NULL");
			statement.executeUpdate("UPDATE clients SET connected = false");
			statement.executeUpdate("DELETE FROM open_files");
			statement.executeUpdate("DELETE FROM db_file WHERE delete_after < now()");
		}
	}

	/**
	 * Löscht die eigene Datenbank samt aller noch offenen Verbindungen.
	 */
	public void drop() throws SQLException
	{
		try (Connection connection = DriverManager.getConnection(maintenanceUrl, credentials); Statement statement = connection.createStatement())
		{
			statement.execute("DROP DATABASE IF EXISTS \"" + databaseName + "\" WITH (FORCE)");
		}
		LOG.info("Datenbank " + databaseName + " wurde gelöscht");
	}

	/**
	 * @return	Der gültige Mitarbeiter des Benutzers in der Firma oder null
	 */
	public static EmployeeDto findEmployee(Connection connection, String kuerzel, int companyCode) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT id, company_code, first_name, last_name FROM employees WHERE kuerzel = ? AND company_code = ? AND active"))
		{
			statement.setString(1, kuerzel);
			statement.setInt(2, companyCode);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() ? readEmployee(rs) : null;
			}
		}
	}

	public static boolean companyExists(Connection connection, int companyCode) throws SQLException
	{
		try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM companies WHERE company_code = ?"))
		{
			statement.setInt(1, companyCode);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/**
	 * Liest einen Mitarbeiter aus den Spalten id, company_code, first_name, last_name der aktuellen Zeile.
	 */
	public static EmployeeDto readEmployee(ResultSet rs) throws SQLException
	{
		JSONObject json = new JSONObject();
		json.put("id", rs.getInt("id"));
		json.put("companyCode", rs.getInt("company_code"));
		json.put("firstName", rs.getString("first_name"));
		json.put("lastName", rs.getString("last_name"));
		return EmployeeDto.parseEmployee(json);
	}

	private void seed(Connection connection) throws SQLException
	{
		try (Statement statement = connection.createStatement())
		{
			statement.executeUpdate("INSERT INTO server_property (plugin, property_key, property_value) VALUES ('', 'db_version', '1') "
					+ "ON CONFLICT DO NOTHING");
			statement.executeUpdate("INSERT INTO server_property (plugin, property_key, property_value) VALUES "
					+ "('core', 'httpserver.ports', '[8080]'), ('core', 'httpserver.ports.ssl', '[8443]') ON CONFLICT DO NOTHING");
			try (ResultSet rs = statement.executeQuery("SELECT count(*) FROM companies"))
			{
				rs.next();
				if (rs.getInt(1) == 0)
				{
					statement.executeUpdate("INSERT INTO companies (company_code, name) VALUES (1, 'Autohaus Muster GmbH'), (2, 'Autohaus Muster Nord GmbH')");
					statement.executeUpdate("INSERT INTO users (kuerzel, password, display_name, admin) VALUES "
							+ "('ADM', 'ADMIN', 'Andreas Adler', true), ('MMU', 'START', 'Max Mustermann', false), ('EMU', 'GEHEIM', 'Erika Musterfrau', false)");
					statement.executeUpdate("INSERT INTO employees (company_code, kuerzel, first_name, last_name, active) VALUES "
							+ "(1, 'ADM', 'Andreas', 'Adler', true), (2, 'ADM', 'Andreas', 'Adler', true), (1, 'MMU', 'Max', 'Mustermann', true), "
							+ "(2, 'EMU', 'Erika', 'Musterfrau', true), (1, NULL, 'Otto', 'Alt', false)");
					LOG.info("Beispieldaten wurden angelegt");
				}
			}
			// ein Benutzer, dessen Lizenz abgelaufen ist: seine Anmeldung scheitert mit dem Lizenzfehler
			statement.executeUpdate("INSERT INTO users (kuerzel, password, display_name, admin, licence_valid_until) VALUES "
					+ "('LIZ', 'ABGELAUFEN', 'Lars Lizenz', false, DATE '2020-12-31') ON CONFLICT DO NOTHING");
			// der feste Benutzer, mit dem der Client die Stempeluhr startet, in jeder Firma
			statement.executeUpdate("INSERT INTO users (kuerzel, password, display_name, admin) VALUES "
					+ "('$st', 'XXX', 'Stempeluhr', false) ON CONFLICT DO NOTHING");
			statement.executeUpdate("INSERT INTO employees (company_code, kuerzel, first_name, last_name, active) "
					+ "SELECT company_code, '$st', 'Stempel', 'Uhr', true FROM companies "
					+ "WHERE NOT EXISTS (SELECT 1 FROM employees WHERE kuerzel = '$st')");
		}
	}

	private static String readResource(String name) throws IOException
	{
		try (InputStream in = ServerDatabase.class.getResourceAsStream(name))
		{
			if (in == null)
				throw new IOException("Die Ressource " + name + " fehlt im Klassenpfad");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
