/*
 * Shows that a record read through one client's IO log can be traced to that client from a second
 * client on the same DMSServer. Both clients log in with different users and firms. The holder's
 * ApplicationSession feeds OPEN, OP and CLOSE lines into its IO-log ProtocolHandler, and the other
 * client polls core/getOpenFiles through its generic service. One holder is expected while the
 * file is open and none after CLOSE.
 */
package de.bravania.client.dms.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.StandInServerClient;
import de.bravania.shared.dto.ApplicationSessionDto;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.LoginSessionDto;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.generic.GenericRequest;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Das IO-Log einer Anwendung meldet ihre Dateioperationen (DMSService #16) an den Ersatz-DMSServer; ein anderer Client fragt dort
 * mit core/getOpenFiles, wer einen Satz hält.
 */
class RecordLockTest
{
	@TempDir
	static Path			dir;

	static DMSServer	server;
	static Client		holder;
	static Client		other;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_recordlock");
		holder = StandInServerClient.startClient(server, dir);
		other = StandInServerClient.startClient(server, dir);
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopClient(holder);
		StandInServerClient.stopClient(other);
		server.stop();
	}

	@Test
	void theHolderOfAReadRecordIsFoundFromAnotherClientUntilTheFileIsClosed() throws Exception
	{
		LoginSession loginSession = holder.getServerEngine().callLogin("MMU", "start", holder.getServerEngine().callGetFirmen().get(0), 2, null)
				.loginSession();
		LoginSession otherLoginSession = other.getServerEngine().callLogin("EMU", "geheim", other.getServerEngine().callGetFirmen().get(1), 2, null)
				.loginSession();
		ApplicationSession applicationSession = new ApplicationSession(holder, loginSession, null, 1, null, dir.toFile());
		// The later check expects the server to report this same application session id for the
		// holder.
		applicationSession.setApplicationSessionId(loginSession.getApplicationSessionId());
		ProtocolHandler ioLog = applicationSession.getIOLogProtocolHandler(null);
		// The reply without its first four characters is used as the file handle in the OP and
		// CLOSE lines below.
		String handle = ioLog.processInput("OPEN C:\\DAT\\KUNDEN.DAT 3").substring(4);
		ioLog.processInput("OP " + handle + " 4 1 00 K1");
		ioLog.processInput("OP " + handle + " 4 2 00 K1");

		// Asked with the other user's login session; exactly one workstation must hold K1, and its
		// UUID, employee, application session id and application id 2 must be the holder's.
		ClientSessionDto clientSession = ClientSessionDto.parseClientSessionInfo(holdersOf("K1", otherLoginSession, 1).getJSONObject(0));
		assertEquals(holder.getUuid().toString(), clientSession.getClientUUID());
		LoginSessionDto holderLogin = clientSession.getLoginSessions().get(0);
		assertEquals(loginSession.getMitarbeiter().getFullName(), holderLogin.getEmployee().getFullName());
		ApplicationSessionDto holderApplication = holderLogin.getApplicationSessions().get(0);
		assertEquals(loginSession.getApplicationSessionId(), holderApplication.getSessionId());
		assertEquals(2, holderApplication.getApplicationId());

		ioLog.processInput("CLOSE " + handle);
		// After CLOSE the same query must reach zero holders within the timeout; holdersOf asserts
		// this itself.
		holdersOf("K1", otherLoginSession, 0);
	}

	/**
	 * Die Anfrage von ApplicationSession.fileStatusHappened, wiederholt, bis die erwartete Zahl Arbeitsplätze gemeldet wird (die
	 * Operationen gehen gesammelt nach einer Sekunde an den Server).
	 */
	private static JSONArray holdersOf(String primaryKey, LoginSession loginSession, int expected) throws Exception
	{
		GenericRequest request = new GenericRequest("core", "getOpenFiles");
		// Filters by key, open mode and the bare file name, while the OPEN line used the full path
		// C:\DAT\KUNDEN.DAT.
		request.put("filter", new JSONObject().put("primaryKey", primaryKey).put("open-mode", 2).put("name", "KUNDEN.DAT"));
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			JSONArray clientSessions = other.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request).getResponse()
					.getJSONArray("clientSessions");
			// Stops on the expected count or after 10 s; asserting on the last answer makes a
			// timeout fail with the count actually seen.
			if (clientSessions.length() == expected || System.currentTimeMillis() > end)
			{
				assertEquals(expected, clientSessions.length());
				return clientSessions;
			}
			Thread.sleep(200);
		}
	}
}
