package de.bravania.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.AuthenticationException;
import de.bravania.client.Client;
import de.bravania.client.CobolEnvironmentType;
import de.bravania.client.LocalConfig;
import de.bravania.client.comm.socket.SocketControllerEngine;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.shared.communication.service.client.ClientServiceMessages;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.stub.dmsserver.DMSServer;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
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
	static ServerEngine		engine;
	static LocalConfig		config;
	static SocketControllerEngine	controllerEngine;

	@BeforeAll
	static void startServerAndEngine() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty(DMSServer.KEY_PORT, "0");
		settings.setProperty(DMSServer.KEY_SLP_PORT, "0");
		settings.setProperty(DMSServer.KEY_DB_NAME, "dmsserver_test_serverengine");
		settings.setProperty(DMSServer.KEY_DB_DROP_ON_STOP, "true");
		server = new DMSServer(settings);
		server.start();

		Files.writeString(dir.resolve("clientConfig.prop"), "comm.server.endpoint.loaded.ip.count=1\ncomm.server.endpoint.loaded.ip.entry.0=127.0.0.1\n"
				+ "comm.server.endpoint.serverPort=" + server.getPort() + "\n");
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, dir.toFile(), dir.resolve("iscobol.properties").toFile());
		config = new LocalConfig(new File(dir.toFile(), "config.xml"), "Test");
		UUID uuid = UUID.randomUUID();
		JGenericServer jGenericServer = JGenericEndpointFactory.createServer();
		controllerEngine = new SocketControllerEngine(null, new ServerSocket(0));

		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getConfig":
					return config;
				case "getUuid":
					return uuid;
				case "getJGenericServer":
					return jGenericServer;
				case "getControllerEngine":
					return controllerEngine;
				case "getDMSEnvironment":
					return dmsEnvironment;
				case "getServerEngine":
					return engine;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		engine = new ServerEngine(client);
		engine.startEngine();
		engine.waitForConnection(10000);
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (engine != null)
			engine.shutdownEngine(true);
		if (server != null)
			server.stop();
		controllerEngine.shutdownEngine();
	}

	@Test
	void connectsThroughClientConfigAndReceivesServerProperties()
	{
		assertTrue(engine.isOnline());
		assertEquals(Integer.toString(server.getPort()), config.getString("server.comm.endpoint-port"));
		assertEquals("dmsserver_test_serverengine", engine.getServerProperties().getProperty("db.database"));
		assertNotNull(engine.getServerProperties().getProperty("client.localtime.diff.max-deviation"));
		assertNotNull(engine.getServiceConditions());
	}

	@Test
	void loginWithEmployeeWithoutEmployeeAndWrongPassword() throws Exception
	{
		CompanyDto firma = engine.callGetFirmen().get(0);
		LoginSession session = engine.callLogin("MMU", "start", firma, 2, null).loginSession();
		assertEquals("MMU", session.getUser().getKuerzel());
		assertEquals(firma.getCompanyCode(), session.getMitarbeiter().getCompanyCode());

		LoginSession fibuSession = engine.callLogin("MMU", "start", null, 19, null).loginSession();
		assertNull(fibuSession.getMitarbeiter());
		assertNull(fibuSession.getConfig());

		assertThrows(AuthenticationException.class, () -> engine.callLogin("MMU", "falsch", firma, 2, null));
	}

	@Test
	void getFirmenListsTheCompaniesOfTheServer() throws Exception
	{
		List<CompanyDto> firmen = engine.callGetFirmen();
		assertEquals(2, firmen.size());
		assertEquals(1, firmen.get(0).getCompanyCode());
		assertEquals("Autohaus Muster Nord GmbH", firmen.get(1).getName());
	}

	@Test
	void employeeOfAnUncachedCompanyIsFoundById() throws Exception
	{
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
		ConnectionSession session = server.getConnectionSessions().get(0);

		session.callRemoteMethod("ClientService", (short) 1,
				ClientServiceMessages.StartProgressRequest.newBuilder().setChannelId(channelId).setSteps(2).build().toByteArray());
		session.callRemoteMethod("ClientService", (short) 2, ClientServiceMessages.SetProgressRequest.newBuilder().setChannelId(channelId).setStep(1)
				.setStepDescription("Datei a.txt").setMaximum(10).setValue(4).setValueText("4 Bytes").build().toByteArray());
		session.callRemoteMethod("ClientService", (short) 3,
				ClientServiceMessages.EndProgressRequest.newBuilder().setChannelId(channelId).setFaultMessage("Abbruch").build().toByteArray());

		assertEquals(List.of("start " + channelId + " 2", "set 1 Datei a.txt 4/10 4 Bytes", "end Abbruch"), events);
		ServiceException e = assertThrows(ServiceException.class, () -> session.callRemoteMethod("ClientService", (short) 2,
				ClientServiceMessages.SetProgressRequest.newBuilder().setChannelId(channelId).build().toByteArray()));
		assertEquals(-20, e.getCode());
	}
}
