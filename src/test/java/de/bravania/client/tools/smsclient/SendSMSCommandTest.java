/*
 * Drives the SENDSMS command through the client's controller socket against a locally started
 * DMSServer and reads the result straight from the server database. A session client and a program
 * session are started first, because the command carries the session ID. The SMS reaches table sms
 * asynchronously, so the test polls for it. The finally block stops client and server whether or
 * not an assertion fails.
 */
package de.bravania.client.tools.smsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Befehl SENDSMS des Controller-Sockets an einem Test-Client mit Ersatz-DMSServer: der Direktversand legt die SMS beim
 * SMSService des Servers ab.
 */
class SendSMSCommandTest
{
	@TempDir
	Path	dir;

	@Test
	void autoSendReachesTheServerAndAWrongNumberOfParametersIsRefused() throws Exception
	{
		DMSServer server = StandInServerClient.startServer("dmsserver_test_sms");
		Client client = null;
		try
		{
			client = StandInServerClient.startSessionClient(server, dir, null);
			String session = StandInServerClient.startProgram(client, null).getSessionID().toString();

			// --autoSend makes the dialog send at once, so the command answers +OK while the row
			// is written later.
			assertEquals("+OK", StandInServerClient.send(client, "SENDSMS " + session + " singleSMSDialog --message \"Ihr Fahrzeug ist fertig\" --customerNr 10203 --isCustomer "
					+ "--customerName \"Beispielfirma GmbH\" --senderProgram KFZ3000 --phoneNumber +4915112345678 Mobiltelefon --autoSend"));
			String sms = "";
			// Polls up to 100 times at 100 ms, giving the row about ten seconds to appear.
			for (int i = 0; i < 100 && sms.isEmpty(); i++)
			{
				Thread.sleep(100);
				sms = query(server, "SELECT receiver_number || '|' || message || '|' || kdnr || '|' || is_customer || '|' || sender_program FROM sms");
			}
			assertEquals("+4915112345678|Ihr Fahrzeug ist fertig|10203|true|KFZ3000", sms);

			// A bare dialog name and a mass dialog with two file names are both refused with the
			// same error.
			assertEquals("-ERR Wrong number of parameters", StandInServerClient.send(client, "SENDSMS " + session + " singleSMSDialog"));
			assertEquals("-ERR Wrong number of parameters", StandInServerClient.send(client, "SENDSMS " + session + " massSMSDialog a.csv b.csv"));
		}
		finally
		{
			// client stays null when startSessionClient threw, and then only the server is
			// stopped.
			if (client != null)
				StandInServerClient.stopSessionClient(client);
			server.stop();
		}
	}

	private static String query(DMSServer server, String sql) throws Exception
	{
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			// An empty string for no row keeps the polling loop going.
			return rs.next() ? rs.getString(1) : "";
		}
	}
}
