/*
 * Starts a server with its own database name, plus one client for the class, and tests that
 * client's ServerEngine against it. The tests cover the connection and the server properties
 * received, login variants, the company list, looking up an employee by id, and progress channels.
 * In the channel test, the server side calls the client's ClientService over its first connection
 * session, and the registered listener records each call as text.
 */
package de.bravania.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.shared.communication.service.client.ClientServiceMessages;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.stub.dmsserver.DMSServer;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die ServerEngine an einem Ersatz-DMSServer (eigene Ports und Datenbank), gefunden über die clientConfig.prop der DMS-Umgebung.
 */
class ServerEngineTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static ServerEngine		engine;

	@BeforeAll
	static void startServerAndEngine() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_serverengine");
		client = StandInServerClient.startClient(server, dir);
		engine = client.getServerEngine();
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The null checks let stop() run even when the startup failed partway.
		if (client != null)
			StandInServerClient.stopClient(client);
		if (server != null)
			server.stop();
	}

	@Test
	void connectsThroughClientConfigAndReceivesServerProperties()
	{
		assertTrue(engine.isOnline());
		// The client reached the server through the endpoint port in its config.
		assertEquals(Integer.toString(server.getPort()), client.getConfig().getString("server.comm.endpoint-port"));
		// The database name given to startServer comes back as db.database in the server
		// properties.
		assertEquals("dmsserver_test_serverengine", engine.getServerProperties().getProperty("db.database"));
		assertNotNull(engine.getServerProperties().getProperty("client.localtime.diff.max-deviation"));
		assertNotNull(engine.getServiceConditions());
	}

	@Test
	void loginWithEmployeeWithoutEmployeeAndWrongPassword() throws Exception
	{
		CompanyDto firma = engine.callGetFirmen().get(0);
		// Logging into the first company yields a session with the user and that company's
		// employee.
		LoginSession session = engine.callLogin("MMU", "start", firma, 2, null).loginSession();
		assertEquals("MMU", session.getUser().getKuerzel());
		assertEquals(firma.getCompanyCode(), session.getMitarbeiter().getCompanyCode());

		// With a null company and 19 as the fourth argument, the session has neither an employee
		// nor a config.
		LoginSession fibuSession = engine.callLogin("MMU", "start", null, 19, null).loginSession();
		assertNull(fibuSession.getMitarbeiter());
		assertNull(fibuSession.getConfig());

		// A wrong password throws AuthenticationException instead of returning a session.
		assertThrows(AuthenticationException.class, () -> engine.callLogin("MMU", "falsch", firma, 2, null));
	}

	@Test
	void getFirmenListsTheCompaniesOfTheServer() throws Exception
	{
		List<CompanyDto> firmen = engine.callGetFirmen();
		// The server lists two companies; the first has company code 1, and the second carries the
		// expected name.
		assertEquals(2, firmen.size());
		assertEquals(1, firmen.get(0).getCompanyCode());
		assertEquals("Autohaus Muster Nord GmbH", firmen.get(1).getName());
	}

	@Test
	void employeeOfAnUncachedCompanyIsFoundById() throws Exception
	{
		// EMU's employee in the second company, which the engine has not cached, must still be
		// found by its id.
		CompanyDto firma = engine.callGetFirmen().get(1);
		EmployeeDto mitarbeiter = engine.callLogin("EMU", "geheim", firma, 2, null).loginSession().getMitarbeiter();

		EmployeeDto employee = engine.getEmployeeById(mitarbeiter.getId());
		assertEquals(mitarbeiter.getId(), employee.getId());
		assertEquals(2, employee.getCompanyCode());
	}

	@Test
	void progressOfAChannelReachesItsListenersUntilItsEnd() throws Exception
	{
		List<String> events = new CopyOnWriteArrayList<>();
		// The channel is created with the listener attached, and the server addresses its calls by
		// the returned id.
		int channelId = engine.getClientService().createNewChannelAndAddListeners(List.of(new ChannelProgressListener()
		{
			@Override
			public void startProgress(int channelId, int steps)
			{
				events.add("start " + channelId + " " + steps);
			}

			@Override
			public void setProgress(int channelId, int step, String stepDescription, boolean currentStepIndeterminate, long currentStepMinimum,
					long currentStepMaximum, long currentStepValue, String currentStepValueText)
			{
				events.add("set " + step + " " + stepDescription + " " + currentStepValue + "/" + currentStepMaximum + " " + currentStepValueText);
			}

			@Override
			public void endProgress(int channelId, ProgressFault fault)
			{
				events.add("end " + fault.getMessage());
			}
		}));
		// The session is taken from the server side, so the following calls run from the server to
		// the client.
		ConnectionSession session = server.getConnectionSessions().get(0);

		// Method numbers 1, 2 and 3 match the start, set and end progress request types sent with
		// them.
		session.callRemoteMethod("ClientService", (short) 1,
				ClientServiceMessages.StartProgressRequest.newBuilder().setChannelId(channelId).setSteps(2).build().toByteArray());
		session.callRemoteMethod("ClientService", (short) 2, ClientServiceMessages.SetProgressRequest.newBuilder().setChannelId(channelId).setStep(1)
				.setStepDescription("Datei a.txt").setMaximum(10).setValue(4).setValueText("4 Bytes").build().toByteArray());
		session.callRemoteMethod("ClientService", (short) 3,
				ClientServiceMessages.EndProgressRequest.newBuilder().setChannelId(channelId).setFaultMessage("Abbruch").build().toByteArray());

		// Events arrive in call order. The set event shows step 1, value 4 of maximum 10, and the
		// value text.
		assertEquals(List.of("start " + channelId + " 2", "set 1 Datei a.txt 4/10 4 Bytes", "end Abbruch"), events);
		// A setProgress on the channel after its end is rejected with a ServiceException carrying
		// code -20.
		ServiceException e = assertThrows(ServiceException.class, () -> session.callRemoteMethod("ClientService", (short) 2,
				ClientServiceMessages.SetProgressRequest.newBuilder().setChannelId(channelId).build().toByteArray()));
		assertEquals(-20, e.getCode());
	}
}
