/*
 * Sends INVENTURSERVICE subcommands over the controller socket of a test client connected to a
 * DMSServer with its own database, using an Administrator session started once for the class. The
 * test takes one inventory through a start, a duplicate start, a refused close and a forced close.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INVENTURSERVICE am Controller-Socket eines Test-Clients, der mit dem Ersatz-DMSServer (eigene Datenbank) verbunden ist.
 */
class InventurServiceCommandTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_inventur");
		client = StandInServerClient.startSessionClient(server, dir, null);
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void startWarnsOnDuplicatesAndCloseNeedsExportOrForce() throws Exception
	{
		// Every command names the same year, running number and maker, so the second start
		// collides with the first.
		String inventur = " --jahr 2024 --lfdnr 1 --hersteller VW";
		assertEquals("+OK", send("start" + inventur + " --name \"Inventur 2024\""));
		assertWarning(send("start" + inventur + " --name Nochmal"), "besteht bereits");
		// Closing an inventory that has not been exported gives a warning rather than an error,
		// and --force closes it anyway.
		assertWarning(send("close" + inventur), "noch nicht exportiert");
		assertEquals("+OK", send("close" + inventur + " --force"));
		// A non-numeric year, by contrast, is a hard error.
		assertEquals("-ERR Jahr oder laufende Nummer war nicht numerisch", send("start --jahr 20x4 --lfdnr 1 --hersteller VW --name X"));
	}

	/**
	 * Warnings carry their own -WARN prefix; only that prefix and a key phrase are checked.
	 */
	private static void assertWarning(String reply, String text)
	{
		assertTrue(reply.startsWith("-WARN ") && reply.contains(text), reply);
	}

	private static String send(String command) throws Exception
	{
		return StandInServerClient.send(client, "INVENTURSERVICE " + sessionId + " " + command);
	}
}
