/*
 * Calls COBOL programs by name through DMSServerCobolEngine on a DMSServer started for this class.
 * Setup writes the test client's ServerEngine into the serverEngine field of the ClientImpl
 * singleton, and teardown clears it before stopping the client and the server. The test checks
 * that returned values are written back into the passed parameters and that an unknown program
 * raises a remote CobolRuntimeException.
 */
package de.bravania.client.dms.cobol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.ClientImpl;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * callProgram über core/executeCobolProgram am Ersatz-DMSServer; die ServerEngine des Test-Clients wird in ClientImpl eingesetzt.
 */
class DMSServerCobolEngineTest
{
	@TempDir
	static Path		dir;

	static DMSServer	server;
	static Client		client;
	static Field		serverEngineField;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_cobolengine");
		client = StandInServerClient.startClient(server, dir);
		serverEngineField = ClientImpl.class.getDeclaredField("serverEngine");
		serverEngineField.setAccessible(true);
		serverEngineField.set(ClientImpl.getInstance(), client.getServerEngine());
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Cleared first so the singleton does not keep the engine of a client that is about to
		// stop.
		serverEngineField.set(ClientImpl.getInstance(), null);
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void returnedParametersReplaceTheSentOnesAndAnUnknownProgramFails() throws Exception
	{
		DMSServerCobolEngine engine = new DMSServerCobolEngine();
		Object[] summe = { 3, 4, 0 };
		// The array is changed in place: its third element becomes the sum, so {3, 4, 0} turns
		// into {3, 4, 7}.
		engine.callProgram("SUMME", summe);
		assertArrayEquals(new Object[] { 3, 4, 7 }, summe);

		CobolParameterList datum = new CobolParameterList(20240131, "");
		engine.callProgram("DATUM", datum);
		// The empty second parameter is filled from the first, 20240131 giving "31.01.2024".
		assertArrayEquals(new Object[] { 20240131, "31.01.2024" }, datum.getParameter());

		CobolRuntimeException e = assertThrows(CobolRuntimeException.class, () -> engine.callProgram("UNBEKANNT", new Object[] { "x" }));
		assertTrue(e.isRemote());
		assertEquals(-1, e.getCode());
		assertTrue(e.getMessage().contains("UNBEKANNT"), e.getMessage());
	}
}
