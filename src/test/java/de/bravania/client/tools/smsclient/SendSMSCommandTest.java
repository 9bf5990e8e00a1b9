package de.bravania.client.tools.smsclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.LifecycleService;
import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.io.BufferedReader;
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
		DMSEnvironment dmsEnvironment = null;
		try
		{
			StandInServerClient.writeClientConfig(server, dir);
			Path iscrun = dir.resolve("bin/iscrun");
			Files.createDirectories(iscrun.getParent());
			Files.writeString(iscrun, "#!/bin/sh\nexec sleep 600\n");
			iscrun.toFile().setExecutable(true);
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
			client = StandInServerClient.createClient(dir, (proxy, method, args) -> switch (method.getName())
			{
				case "getLifecycleService" -> lifecycleService;
				case "getNotificationEngine" -> notificationEngine;
				case "isGlobalTrace" -> false;
				case "getStartParams", "checkPreLoginConditions" -> null;
				default -> throw new AssertionError("Unerwarteter Aufruf: " + method);
			});
			dmsEnvironment = client.getDMSEnvironment();
			client.getControllerEngine().startEngine();
			dmsEnvironment.setClient(client);
			StandInServerClient.connect(client);
			dmsEnvironment.startApplication(new KFZUser("MMU", "start", 1), null);
			String session = dmsEnvironment.getRunningSessions().iterator().next().getSessionID().toString();
			int port = client.getControllerEngine().getLocalPort();

			assertEquals("+OK", send(port, "SENDSMS " + session + " singleSMSDialog --message \"Ihr Fahrzeug ist fertig\" --customerNr 10203 --isCustomer "
					+ "--customerName \"Beispielfirma GmbH\" --senderProgram KFZ3000 --phoneNumber +4915112345678 Mobiltelefon --autoSend"));
			String sms = "";
			for (int i = 0; i < 100 && sms.isEmpty(); i++)
			{
				Thread.sleep(100);
				sms = query(server, "SELECT receiver_number || '|' || message || '|' || kdnr || '|' || is_customer || '|' || sender_program FROM sms");
			}
			assertEquals("+4915112345678|Ihr Fahrzeug ist fertig|10203|true|KFZ3000", sms);

			assertEquals("-ERR Wrong number of parameters", send(port, "SENDSMS " + session + " singleSMSDialog"));
			assertEquals("-ERR Wrong number of parameters", send(port, "SENDSMS " + session + " massSMSDialog a.csv b.csv"));
		}
		finally
		{
			if (dmsEnvironment != null)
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
			}
			if (client != null)
				StandInServerClient.stopClient(client);
			server.stop();
		}
	}

	private static String send(int port, String line) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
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

	private static String query(DMSServer server, String sql) throws Exception
	{
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : "";
		}
	}
}
