/*
 * Checks two resource rules of DatabaseEngine against PostgreSQL. A failed commit makes
 * commitAndCloseResources throw IllegalStateException and still close the connection, and
 * tryPostgresUser closes the Hikari pool it replaces. The second test stops its client and server
 * in finally.
 */
package de.bravania.client.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Verbindungspool des Clients und das Schließen seiner Ressourcen.
 */
class DatabaseEngineTest
{
	@TempDir
	Path dir;

	@Test
	void failedCommitIsThrown() throws Exception
	{
		try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""))
		{
			con.setAutoCommit(false);
			Statement stmt = con.createStatement();
			// The constraint is deferred, so the duplicate insert below succeeds and the violation
			// only surfaces at commit, which is the failure the engine must turn into
			// IllegalStateException.
			stmt.execute("CREATE TEMP TABLE belege (nummer int UNIQUE DEFERRABLE INITIALLY DEFERRED)");
			stmt.execute("INSERT INTO belege VALUES (1), (1)");
			assertThrows(IllegalStateException.class, () -> new DatabaseEngine(null).commitAndCloseResources(stmt, con));
			assertTrue(con.isClosed());
		}
	}

	@Test
	void postgresUserPoolReplacesThePreviousOne() throws Exception
	{
		DMSServer server = StandInServerClient.startServer("dmsserver_test_databaseengine");
		Client client = StandInServerClient.startClient(server, dir);
		try
		{
			DatabaseEngine engine = client.getDatabaseEngine();
			// The pool is read through reflection on the field named ds, because the test must
			// keep the instance held before tryPostgresUser to see it closed afterwards.
			Field ds = DatabaseEngine.class.getDeclaredField("ds");
			ds.setAccessible(true);
			HikariDataSource previous = (HikariDataSource) ds.get(engine);
			assertFalse(previous.isClosed());
			engine.tryPostgresUser();
			assertTrue(previous.isClosed());
		}
		finally
		{
			StandInServerClient.stopClient(client);
			server.stop();
		}
	}
}
