package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.client.tools.boerse.TransferService;
import de.bravania.client.tools.boerse.TransferServiceImpl;
import de.bravania.stub.dmsserver.DMSServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
	static TransferService	transferService;
	static DMSEnvironment	dmsEnvironment;
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_boerse");
		StandInServerClient.writeClientConfig(server, dir);
		File iscrun = dir.resolve("bin/iscrun").toFile();
		iscrun.getParentFile().mkdirs();
		Files.writeString(iscrun.toPath(), "#!/bin/sh\nexec sleep 600\n");
		iscrun.setExecutable(true);
		NotificationEngine notificationEngine = new NotificationEngine();
		LifecycleService lifecycleService = new LifecycleService()
		{
			@Override
			public void incrementLifecycleReference()
			{
			}

			@Override
			public void decrementLifecycleReference()
			{
			}
		};
		client = StandInServerClient.createClient(dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getBoerseTransferService":
					return transferService;
				case "getLifecycleService":
					return lifecycleService;
				case "getNotificationEngine":
					return notificationEngine;
				case "getStartParams":
				case "checkPreLoginConditions":
					return null;
				case "isGlobalTrace":
					return false;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		dmsEnvironment = client.getDMSEnvironment();
		client.getControllerEngine().startEngine();
		dmsEnvironment.setClient(client);
		transferService = new TransferServiceImpl(client, StandInServerClient.connect(client).getGenericService());
		dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), DMSApplication.Administrator);
		sessionId = dmsEnvironment.getRunningSessions().iterator().next().getSessionID().toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (int threadNumber = 1; threadNumber < 50; threadNumber++)
		{
			ApplicationSession applicationSession = dmsEnvironment.getApplicationSessionByThreadId(threadNumber);
			if (applicationSession != null)
				applicationSession.stopThread(0);
		}
		for (int i = 0; i < 100 && !dmsEnvironment.getRunningSessions().isEmpty(); i++)
			Thread.sleep(100);
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void mobileTransferIsRecordedAndWrongCredentialsOrExchangeAreRefused() throws Exception
	{
		assertEquals("+OK", send("mobile --username autohaus-muster --password mobile-2024 --withPictures true --keepFiles false"));
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT boerse, username, company_code, with_pictures, keep_files, vehicle_count FROM boerse_transfers"))
		{
			assertTrue(rs.next());
			assertEquals("mobile autohaus-muster 1 true false 3",
					rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3) + " " + rs.getBoolean(4) + " " + rs.getBoolean(5) + " " + rs.getInt(6));
			assertFalse(rs.next());
		}
		String reply = send("mobile --username autohaus-muster --password falsch --withPictures true --keepFiles false");
		assertTrue(reply.startsWith("-ERR ") && reply.contains("Passwort falsch"), reply);
		assertEquals("-ERR Boerse nicht unterstützt: autoscout", send("autoscout --username u --password p"));
	}

	private static String send(String command) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", client.getControllerEngine().getLocalPort()))
		{
			socket.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			assertEquals("+OK", in.readLine());
			out.write("STARTBOERSETRANSFER " + sessionId + " " + command + "\r\n");
			out.flush();
			return in.readLine();
		}
	}
}
