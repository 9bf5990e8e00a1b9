/*
 * Runs client logging and user settings against a real PostgreSQL database, created fresh from the
 * resource client-tables.sql before the tests and dropped after them. A proxy Database answers
 * only getConnection, and can append a log event on each call, like logging that happens while the
 * SQL log is written. One test follows SQLAppenderManager from a persistence file, written before
 * any database is set, to rows in table logs. The other tests cover MDC keys without values and
 * the per-user config provider. The appender is one static instance, and the manager comes from
 * GetInstance, so all tests share both.
 */
package de.bravania.shared.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.log.ClientSQLLogEntry;
import de.bravania.client.log.SQLAppenderManager;
import de.bravania.client.log.SQLLogAppender;
import de.kfz3000.data.types.LogEntry;
import de.kfz3000.globals.Interface;
import de.renvofen.commons.config.Config;
import de.renvofen.commons.config.provider.StringBasedConfig;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTablesTest
{

	private static final String	SERVER	= "jdbc:postgresql://127.0.0.1:5432/";
	private static final String	DB_NAME	= "dmsserver_test_db4";

	/**
	 * One appender for the whole class, used by the tests and inside the proxy's getConnection.
	 */
	private static final SQLLogAppender appender = SQLLogAppender.createAppender("sql", null);

	@TempDir
	Path dir;

	/**
	 * @param logging	getConnection logs, as the pool and driver may do while the SQL log is written
	 */
	private static Database database(boolean logging)
	{
		return (Database) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { Database.class }, (proxy, method, args) ->
		{
			// Any other method fails, so the test notices if the code under test needs more of
			// Database.
			if (!method.getName().equals("getConnection"))
			{
				throw new UnsupportedOperationException(method.getName());
			}
			if (logging)
			{
				// This event arrives while the connection is being fetched, and the test expects
				// it never to be stored.
				appender.append(event("beim Schreiben"));
			}
			Connection con = connect(DB_NAME);
			// With auto-commit off, the rows show up for query, which opens its own connection,
			// only after the caller commits.
			con.setAutoCommit(false);
			return con;
		});
	}

	@BeforeAll
	static void createDatabase() throws Exception
	{
		try (Connection con = connect("postgres"); Statement stmt = con.createStatement())
		{
			// WITH (FORCE) also drops a database still held by open connections, for example after
			// an aborted run.
			stmt.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
			stmt.execute("CREATE DATABASE " + DB_NAME);
		}
		String sql;
		try (InputStream in = DatabaseTablesTest.class.getResourceAsStream("/dmsserver/client-tables.sql"))
		{
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection con = connect(DB_NAME); Statement stmt = con.createStatement())
		{
			// Splits at a semicolon that ends its line or the text. "CREATE TABLE a (x
			// int);\nCREATE TABLE b (y int);" gives two statements and an empty rest, while a
			// semicolon in the middle of a line stays in its statement.
			for (String statement : sql.split(";\\s*(\\n|$)"))
			{
				// Skips the empty piece after the last semicolon.
				if (!statement.isBlank())
				{
					stmt.execute(statement);
				}
			}
		}
	}

	@AfterAll
	static void dropDatabase() throws SQLException
	{
		try (Connection con = connect("postgres"); Statement stmt = con.createStatement())
		{
			stmt.execute("DROP DATABASE IF EXISTS " + DB_NAME + " WITH (FORCE)");
		}
	}

	private static Connection connect(String name) throws SQLException
	{
		return DriverManager.getConnection(SERVER + name, "postgres", "");
	}

	private static LogEvent event(String message)
	{
		// WARN is the level the stored row is checked for.
		return Log4jLogEvent.newBuilder().setLoggerName("de.bravania.test").setLevel(Level.WARN).setMessage(new SimpleMessage(message))
				.setTimeMillis(System.currentTimeMillis()).build();
	}

	private static String query(String sql) throws SQLException
	{
		try (Connection con = connect(DB_NAME); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			// null means no row yet, which the polling loops wait on.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void sqlLogIsPersistedUntilTheDatabaseIsSetAndThenWritten() throws Exception
	{
		SQLAppenderManager manager = SQLAppenderManager.GetInstance();
		manager.setHostname("testhost");
		manager.setClientUUID("client-1");
		// No database is set yet, so this entry must stay with the manager.
		appender.append(event("vor der Datenbank"));

		Path file = dir.resolve("sqllogs-persistence.obj");
		manager.setPersistenceFile(file);
		// Polls up to five seconds for the persistence file to be written.
		for (int i = 0; i < 50 && !Files.exists(file); i++)
		{
			Thread.sleep(100);
		}
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file)))
		{
			// The file holds a serialized List of LogEntry, whose first item is the entry appended
			// above.
			assertEquals("vor der Datenbank", ((List<LogEntry>) in.readObject()).get(0).getMessage());
		}

		// From here on, entries go to the database, and each connection fetch also logs "beim
		// Schreiben".
		manager.setDatabase(database(true));
		// Waits up to ten seconds for the persisted entry to arrive in logs.
		for (int i = 0; i < 100 && query("SELECT id FROM logs WHERE message = 'vor der Datenbank'") == null; i++)
		{
			Thread.sleep(100);
		}
		appender.append(event("beim Beenden"));
		// flush writes the entry appended just before, so it can be counted at once.
		manager.flush();

		// The row carries the hostname and client UUID set on the manager at the start.
		assertEquals("testhost|client-1|2|WARN",
				query("SELECT hostname || '|' || client_uuid || '|' || origin || '|' || level FROM logs WHERE message = 'vor der Datenbank'"));
		assertEquals("1", query("SELECT count(*) FROM logs WHERE message = 'beim Beenden'"));
		// Events logged while a connection was being fetched never reach logs.
		assertEquals("0", query("SELECT count(*) FROM logs WHERE message = 'beim Schreiben'"));
		// The persistence file is gone once its entries are in the database.
		assertFalse(Files.exists(file));
	}

	@Test
	void contextKeyWithoutValueIsKept()
	{
		SortedArrayStringMap contextData = new SortedArrayStringMap();
		contextData.putValue("employeeLogin", "MMU");
		contextData.putValue("vorgang", null);
		LogEntry entry = ClientSQLLogEntry.ToImmutable(Log4jLogEvent.newBuilder().setLoggerName("de.bravania.test").setLevel(Level.INFO)
				.setMessage(new SimpleMessage("mit Kontext")).setContextData(contextData).build(), 0);
		assertEquals("MMU", entry.getEmployeeLogin());
		// The key stays in the MDC map even though its value is null.
		assertTrue(entry.getMdc().containsKey("vorgang"));
	}

	@Test
	void userConfigIsStoredPerUserHostAndInterface()
	{
		Database database = database(false);
		// The provider is keyed by the short 1, the number 42, the host and the interface; a
		// provider with the same key values reads the same setting.
		Config config = new StringBasedConfig(new DatabaseUserStringConfigPropertyProvider(database, (short) 1, 42, "host1", Interface.ID0426));
		config.setString("dat3.user", "alt");
		// The second set replaces the first rather than adding to it, so "neu" is read back.
		config.setString("dat3.user", "neu");

		assertEquals("neu", new StringBasedConfig(new DatabaseUserStringConfigPropertyProvider(database, (short) 1, 42, "host1", Interface.ID0426))
				.getString("dat3.user"));
		// Without a host the lookup finds nothing, so the host is part of the key.
		assertNull(new StringBasedConfig(new DatabaseUserStringConfigPropertyProvider(database, (short) 1, 42, null, Interface.ID0426))
				.getString("dat3.user"));
		config.delete("dat3.user");
		// After delete, the value is gone for this key.
		assertNull(config.getString("dat3.user"));
	}

}
