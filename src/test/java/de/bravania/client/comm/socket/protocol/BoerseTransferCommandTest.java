/*
 * Sends STARTBOERSETRANSFER over the controller socket of a test client connected to a DMSServer
 * with its own database, then checks the transfer row the server recorded and the error replies.
 * The client is started once for all tests. Its calls to getBoerseTransferService are answered by
 * a TransferServiceImpl built on the client's own generic service, and any other call on the
 * proxied client fails the test.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.server.StandInServerClient;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.client.tools.boerse.TransferServiceImpl;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STARTBOERSETRANSFER am Controller-Socket eines Test-Clients, der mit dem Ersatz-DMSServer (eigene Datenbank) verbunden ist.
 */
class BoerseTransferCommandTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	/**
	 * The proxy handler reads this field only when it is called, so the field can be assigned
	 * after the client has started.
	 */
	static TransferService	transferService;
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_boerse");
		// The handler answers calls on the client by method name; getBoerseTransferService is the
		// only call expected during these tests.
		client = StandInServerClient.startSessionClient(server, dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getBoerseTransferService":
					return transferService;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		// Built after the client exists because it needs the client and its server engine; the
		// handler above does not read the field before this.
		transferService = new TransferServiceImpl(client, client.getServerEngine().getGenericService());
		// Starting the Administrator program yields a session whose ID every command needs as its
		// first argument.
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The client is stopped before the server it is connected to.
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void mobileTransferIsRecordedAndWrongCredentialsOrExchangeAreRefused() throws Exception
	{
		// A successful transfer must leave exactly one row in boerse_transfers; the check below
		// compares it with the flags as given and with the number of vehicles the transfer
		// handled.
		assertEquals("+OK", send("mobile --username autohaus-muster --password mobile-2024 --withPictures true --keepFiles false"));
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT boerse, username, company_code, with_pictures, keep_files, vehicle_count FROM boerse_transfers"))
		{
			assertTrue(rs.next());
			// The columns are joined into one string, so a single assertion shows every
			// mismatching value at once.
			assertEquals("mobile autohaus-muster 1 true false 3",
					rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getBoolean(4) + " " + rs.getBoolean(5) + " " + rs.getInt(6));
			assertFalse(rs.next());
		}
		// With a wrong password the reply is an error that mentions the wrong password; only the
		// prefix and that phrase are checked, not the full message.
		String reply = send("mobile --username autohaus-muster --password falsch --withPictures true --keepFiles false");
		assertTrue(reply.startsWith("-ERR ") && reply.contains("Passwort falsch"), reply);
		// An exchange the service does not support is refused by name.
		assertEquals("-ERR Boerse nicht unterstützt: autoscout", send("autoscout --username u --password p"));
	}

	/**
	 * Adds the command word and the session ID, so callers pass only the exchange and its options.
	 */
	private static String send(String command) throws Exception
	{
		return StandInServerClient.send(client, "STARTBOERSETRANSFER " + sessionId + " " + command);
	}
}
