package de.bravania.client.tools.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import de.kfz3000.globals.Version;

import java.awt.image.BufferedImage;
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
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STARTSUPPORT über den Controller-Socket und der Versand einer Supportanfrage mit Bildschirmfoto und Datei über die Route
 * "mailserver" des Ersatz-DMSServers in dessen Tabellen mails und mail_attachments.
 */
class SupportPaneTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static DMSEnvironment	dmsEnvironment;
	static DMSSession		session;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_supportpane");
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
				case "getVersion":
					return new Version(6, 3, 0, null, 0);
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
		dmsEnvironment.getTmpPath().mkdirs();
		client.getControllerEngine().startEngine();
		dmsEnvironment.setClient(client);
		StandInServerClient.connect(client);
		dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), DMSApplication.Administrator);
		session = dmsEnvironment.getRunningSessions().iterator().next();
	}

	@AfterAll
	static void stop() throws Exception
	{
		for (int threadNumber = 1; threadNumber < 10; threadNumber++)
		{
			ApplicationSession applicationSession = session.getApplicationSessionByThreadId(threadNumber);
			if (applicationSession != null)
				applicationSession.stopThread(0);
		}
		for (int i = 0; i < 100 && !dmsEnvironment.getRunningSessions().isEmpty(); i++)
			Thread.sleep(100);
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void theRequestReachesTheSupportWithItsAttachments() throws Exception
	{
		assertEquals("-ERR Wrong number of parameters", send("STARTSUPPORT " + session.getSessionID() + " "));

		BufferedImage screenshot = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		File logFile = dir.resolve("client.log").toFile();
		Files.writeString(logFile.toPath(), "Fehler 42");
		SupportPane.sendSupportRequest(client, session.getLoginSession(), 3, "Drucker druckt nicht", "Seit heute früh.", screenshot,
				List.of(logFile));

		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement())
		{
			long mailId;
			try (ResultSet rs = statement.executeQuery("SELECT id, mail_to[1], notification_type, subject, array_to_string(parts, ''), login_session_id FROM mails"))
			{
				assertTrue(rs.next());
				mailId = rs.getLong(1);
				assertEquals("Support <support@autohaus-muster.de>", rs.getString(2));
				assertEquals("INFORMATION", rs.getString(3));
				assertEquals("Drucker druckt nicht", rs.getString(4));
				String text = rs.getString(5);
				assertTrue(text.startsWith("Seit heute früh.") && text.contains("Art des Supports: 3") && text.contains("Benutzer: MMU")
						&& text.contains("Firma: 1") && text.contains("Client: " + client.getUuid()) && text.contains("Version: 6.3.0"), text);
				assertEquals(session.getLoginSession().getSessionId(), rs.getInt(6));
			}
			try (ResultSet rs = statement.executeQuery("SELECT file_name, content_type, data FROM mail_attachments WHERE mail_id = " + mailId + " ORDER BY id"))
			{
				assertTrue(rs.next());
				assertEquals("Bildschirmfoto.png", rs.getString(1));
				assertEquals("image/png", rs.getString(2));
				assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(rs.getBytes(3), 4));
				assertTrue(rs.next());
				assertEquals("client.log", rs.getString(1));
				assertEquals("Fehler 42", new String(rs.getBytes(3), StandardCharsets.UTF_8));
			}
		}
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
