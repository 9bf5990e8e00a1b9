/*
 * Sends SENDICALBYMAIL over the controller socket and checks that the appointment reaches the
 * mails table of the DMSServer as an iCalendar message. The proxied client answers getMailServer
 * with a MailServerImpl on its own generic service, so the mail takes the client's real generic
 * route to the server.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.comm.generic.mail.MailServerImpl;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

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
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_sendicalbymail");
		// The handler builds a new MailServerImpl from the proxy on each call; any other call
		// fails the test.
		client = StandInServerClient.startSessionClient(server, dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getMailServer":
					return new MailServerImpl((Client) proxy, ((Client) proxy).getServerEngine().getGenericService());
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void theAppointmentReachesTheMailTableAsCalendar() throws Exception
	{
		// The same parameters serve both the PUBLISH request and, with the title removed, the
		// CANCEL request below.
		String parameters = " --sequence 0 --title \"Inspektion Golf\" --description \"Bitte Schlüssel abgeben\" --startDate 20300415093000 --duration 5400"
				+ " --location \"Beispielweg 1\" --organizerName \"Max Mustermann\" --organizerMail max@autohaus-muster.de"
				+ " --receiverName \"Karl Kunde\" --receiverMail karl@example.org";
		String reply = StandInServerClient.send(client, "SENDICALBYMAIL " + sessionId + " --method PUBLISH" + parameters);

		// The reply carries the generated UID as 36 hex digits and dashes, which must then appear
		// in the calendar body.
		assertTrue(reply.matches("\\+OK [0-9a-f-]{36}"), reply);
		String uid = reply.substring(4);
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT mail_from, mail_to[1], array_to_string(parts, '') FROM mails");
				ResultSet rs = statement.executeQuery())
		{
			// Only the first row is read; this class's own database holds no other mail at this
			// point.
			rs.next();
			// Sender and receiver are each stored as a name followed by the address in angle
			// brackets.
			assertEquals("Max Mustermann <max@autohaus-muster.de>", rs.getString(1));
			assertEquals("Karl Kunde <karl@example.org>", rs.getString(2));
			String parts = rs.getString(3);
			assertTrue(parts.contains("BEGIN:VCALENDAR") && parts.contains("METHOD:PUBLISH") && parts.contains("UID:" + uid)
					&& parts.contains("SUMMARY:Inspektion Golf") && parts.contains("DTSTART") && parts.contains("mailto:karl@example.org"), parts);
		}

		// The CANCEL request reuses the UID but leaves out the title, and it is refused for the
		// missing parameter.
		assertEquals("-ERR Fehlender Parameter", StandInServerClient.send(client, "SENDICALBYMAIL " + sessionId + " --method CANCEL --uid " + uid
				+ parameters.replace("--title \"Inspektion Golf\" ", "")));
	}
}
