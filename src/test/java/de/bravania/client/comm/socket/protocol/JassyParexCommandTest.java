/*
 * Runs STARTJASSYFAHRZEUGIMPORT and QUERYPAREX over the controller socket of a test client
 * connected to a DMSServer with its own database, checking the import's output file and the
 * part-lookup replies. The client, an Administrator session and the tmp directory the import
 * writes into are set up once for both tests.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STARTJASSYFAHRZEUGIMPORT und QUERYPAREX am Controller-Socket eines Test-Clients, der mit dem Ersatz-DMSServer (eigene Datenbank)
 * verbunden ist.
 */
class JassyParexCommandTest
{
	@TempDir
	static Path		dir;

	static DMSServer	server;
	static Client		client;
	static String		sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_jassy_parex");
		client = StandInServerClient.startSessionClient(server, dir, null);
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
		// The import writes its file into tmp under the client directory, which has to exist
		// beforehand.
		Files.createDirectories(dir.resolve("tmp"));
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void jassyImportWritesOneLineForEachVehicleOfTheFeed() throws Exception
	{
		// The output file is named after --filenamePrefix with ".csv" added, inside tmp.
		Path file = dir.resolve("tmp/jassy.csv");
		assertEquals("+OK", StandInServerClient.send(client, "STARTJASSYFAHRZEUGIMPORT " + sessionId + " --filenamePrefix jassy"));
		// The file is read as ISO-8859-1; each vehicle the server supplies becomes one
		// semicolon-separated line.
		List<String> lines = Files.readAllLines(file, StandardCharsets.ISO_8859_1);
		assertEquals(3, lines.size());
		assertEquals("TMBJJ7NE0L0000102;Skoda;Octavia Combi 2.0 TDI;20200701;61540", lines.get(0));

		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement())
		{
			// After the vehicle table is emptied, a second import must leave the file with no
			// lines rather than keep the old ones.
			statement.executeUpdate("DELETE FROM jassy_vehicles");
		}
		assertEquals("+OK", StandInServerClient.send(client, "STARTJASSYFAHRZEUGIMPORT " + sessionId + " --filenamePrefix jassy"));
		assertEquals(List.of(), Files.readAllLines(file, StandardCharsets.ISO_8859_1));
	}

	@Test
	void parexKnowsAPartOnlyForItsBrand() throws Exception
	{
		// The reply is +OK 1 when the part is known for the brand and +OK 0 when it is not; a
		// missing part number is an error.
		assertEquals("+OK 1", StandInServerClient.send(client, "QUERYPAREX " + sessionId + " --internalBrand VW --partNumber N90091102"));
		assertEquals("+OK 0", StandInServerClient.send(client, "QUERYPAREX " + sessionId + " --internalBrand AU --partNumber N90091102"));
		assertEquals("-ERR Fehlender Parameter", StandInServerClient.send(client, "QUERYPAREX " + sessionId + " --internalBrand VW"));
	}
}
