package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.comm.generic.mail.MailServerImpl;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SENDICALBYMAIL über den Controller-Socket: der Termin geht als iCalendar über die Route "mailserver" des Ersatz-DMSServers in
 * dessen Tabelle mails.
 */
class SendCalendarByMailTest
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
		server = StandInServerClient.startServer("dmsserver_test_sendicalbymail");
		StandInServerClient.writeClientConfig(server, dir);
		File iscrun = dir.resolve("bin/iscrun").toFile();
		iscrun.getParentFile().mkdirs();
		Files.writeString(iscrun.toPath(), "#!/bin/sh\nexec sleep 600\n");
		iscrun.setExecutable(true);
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
				case "getMailServer":
					return new MailServerImpl((Client) proxy, ((Client) proxy).getServerEngine().getGenericService());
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
		for (DMSSession session : dmsEnvironment.getRunningSessions())
		{
			for (int threadNumber = 1; threadNumber < 10; threadNumber++)
			{
				ApplicationSession applicationSession = session.getApplicationSessionByThreadId(threadNumber);
				if (applicationSession != null)
					applicationSession.stopThread(0);
			}
		}
		for (int i = 0; i < 100 && !dmsEnvironment.getRunningSessions().isEmpty(); i++)
			Thread.sleep(100);
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void theAppointmentReachesTheMailTableAsCalendar() throws Exception
	{
		String parameters = " --sequence 0 --title \"Inspektion Golf\" --description \"Bitte Schlüssel abgeben\" --startDate 20300415093000 --duration 5400"
				+ " --location \"Beispielweg 1\" --organizerName \"Max Mustermann\" --organizerMail max@autohaus-muster.de"
				+ " --receiverName \"Karl Kunde\" --receiverMail karl@example.org";
		String reply = send("SENDICALBYMAIL " + sessionId + " --method PUBLISH" + parameters);

		assertTrue(reply.matches("\\+OK [0-9a-f-]{36}"), reply);
		String uid = reply.substring(4);
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT mail_from, mail_to[1], array_to_string(parts, '') FROM mails");
				ResultSet rs = statement.executeQuery())
		{
			rs.next();
			assertEquals("Max Mustermann <max@autohaus-muster.de>", rs.getString(1));
			assertEquals("Karl Kunde <karl@example.org>", rs.getString(2));
			String parts = rs.getString(3);
			assertTrue(parts.contains("BEGIN:VCALENDAR") && parts.contains("METHOD:PUBLISH") && parts.contains("UID:" + uid)
					&& parts.contains("SUMMARY:Inspektion Golf") && parts.contains("DTSTART") && parts.contains("mailto:karl@example.org"), parts);
		}

		assertEquals("-ERR Fehlender Parameter", send("SENDICALBYMAIL " + sessionId + " --method CANCEL --uid " + uid
				+ parameters.replace("--title \"Inspektion Golf\" ", "")));
	}

	private static String send(String line) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", client.getControllerEngine().getLocalPort()))
		{
			socket.setSoTimeout(20000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			assertEquals("+OK", in.readLine());
			out.write(line + "\r\n");
			out.flush();
			return in.readLine();
		}
	}
}
