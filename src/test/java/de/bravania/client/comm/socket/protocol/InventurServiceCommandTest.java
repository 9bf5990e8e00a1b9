package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.StandInServerClient;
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
	static DMSEnvironment	dmsEnvironment;
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_inventur");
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
		StandInServerClient.connect(client);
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
	void startWarnsOnDuplicatesAndCloseNeedsExportOrForce() throws Exception
	{
		String inventur = " --jahr 2024 --lfdnr 1 --hersteller VW";
		assertEquals("+OK", send("start" + inventur + " --name \"Inventur 2024\""));
		assertWarning(send("start" + inventur + " --name Nochmal"), "besteht bereits");
		assertWarning(send("close" + inventur), "noch nicht exportiert");
		assertEquals("+OK", send("close" + inventur + " --force"));
		assertEquals("-ERR Jahr oder laufende Nummer war nicht numerisch", send("start --jahr 20x4 --lfdnr 1 --hersteller VW --name X"));
	}

	private static void assertWarning(String reply, String text)
	{
		assertTrue(reply.startsWith("-WARN ") && reply.contains(text), reply);
	}

	private static String send(String command) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", client.getControllerEngine().getLocalPort()))
		{
			socket.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			assertEquals("+OK", in.readLine());
			out.write("INVENTURSERVICE " + sessionId + " " + command + "\r\n");
			out.flush();
			return in.readLine();
		}
	}
}
