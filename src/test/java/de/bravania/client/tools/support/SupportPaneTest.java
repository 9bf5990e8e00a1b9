/*
 * Checks two things on a session client connected to a locally started DMSServer. STARTSUPPORT
 * with no parameters after the session ID is refused. SupportPane.sendSupportRequest stores one
 * mail with its attachments in the server's tables mails and mail_attachments. Client, server and
 * session are static and started once for the class, and the client's proxy handler supplies the
 * mail server and a fixed version. The test reads the stored rows with plain SQL and checks
 * address, subject, text, session and both attachments in order.
 */
package de.bravania.client.tools.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.comm.generic.mail.MailServerImpl;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.globals.Version;

import java.awt.image.BufferedImage;
import java.io.File;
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
	/**
	 * Static so the BeforeAll method can hand it to the client; JUnit removes it after the class.
	 */
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static DMSSession		session;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_supportpane");
		// Only getMailServer and getVersion are answered. Any other call on the proxy fails with
		// AssertionError, which names the method the test would also have to supply.
		client = StandInServerClient.startSessionClient(server, dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getMailServer":
					return new MailServerImpl((Client) proxy, ((Client) proxy).getServerEngine().getGenericService());
				case "getVersion":
					// This version reappears in the mail text as "Version: 6.3.0".
					return new Version(6, 3, 0, null, 0);
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		// Creates the client's temporary directory before the program starts; mkdirs leaves an
		// existing directory as it is.
		client.getDMSEnvironment().getTmpPath().mkdirs();
		session = StandInServerClient.startProgram(client, DMSApplication.Administrator);
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void theRequestReachesTheSupportWithItsAttachments() throws Exception
	{
		// The trailing blank leaves an empty parameter list after the session ID.
		assertEquals("-ERR Wrong number of parameters", StandInServerClient.send(client, "STARTSUPPORT " + session.getSessionID() + " "));

		// A 4 by 3 pixel image is enough, since only the PNG header of the stored bytes is
		// compared.
		BufferedImage screenshot = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		File logFile = dir.resolve("client.log").toFile();
		Files.writeString(logFile.toPath(), "Fehler 42");
		// Support type 3 must show up as "Art des Supports: 3" in the text, and the log file must
		// arrive as the second attachment.
		SupportPane.sendSupportRequest(client, session.getLoginSession(), 3, "Drucker druckt nicht", "Seit heute früh.", screenshot,
				List.of(logFile));

		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement())
		{
			long mailId;
			// mail_to[1] is the first recipient, because PostgreSQL arrays are indexed from 1.
			// array_to_string joins all text parts into one string for the checks.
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
				// Ties the mail to the login session that was passed in.
				assertEquals(session.getLoginSession().getSessionId(), rs.getInt(6));
			}
			// Ordered by id, the screenshot comes first and the listed files follow.
			try (ResultSet rs = statement.executeQuery("SELECT file_name, content_type, data FROM mail_attachments WHERE mail_id = " + mailId + " ORDER BY id"))
			{
				assertTrue(rs.next());
				assertEquals("Bildschirmfoto.png", rs.getString(1));
				assertEquals("image/png", rs.getString(2));
				// 0x89 followed by PNG is the start of the PNG signature, so the screenshot was
				// stored as a PNG.
				assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(rs.getBytes(3), 4));
				assertTrue(rs.next());
				assertEquals("client.log", rs.getString(1));
				// The file is stored byte for byte and read back here as UTF-8.
				assertEquals("Fehler 42", new String(rs.getBytes(3), StandardCharsets.UTF_8));
			}
		}
	}
}
