/*
 * Two login sessions ask for the login lock of ASP user ASP01 through the client's generic
 * service: MMU in the first company and EMU in the second. The test checks three rules. The holder
 * may acquire again, the other session is refused, and after a release the other session gets the
 * lock while the first is then refused.
 */
package de.bravania.client.dms.tools.subaru.asp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.generic.GenericRequest;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Anmeldesperre des Subaru-ASP-Connectors über den GenericServiceProxy des Clients: ein ASP-Benutzer nur für eine LoginSession zugleich.
 */
class ASPLoginLockTest
{
	@TempDir
	Path	dir;

	@Test
	void aspUserIsLockedForOneLoginSessionUntilReleased() throws Exception
	{
		DMSServer server = StandInServerClient.startServer("dmsserver_test_subaru_asp");
		Client client = null;
		try
		{
			client = StandInServerClient.startClient(server, dir);
			ServerEngine engine = client.getServerEngine();
			LoginSession first = engine.callLogin("MMU", "start", engine.callGetFirmen().get(0), 2, null).loginSession();
			LoginSession second = engine.callLogin("EMU", "geheim", engine.callGetFirmen().get(1), 2, null).loginSession();

			// List.of evaluates its arguments in order. first is approved twice, and second is
			// refused while first holds the lock.
			assertEquals(List.of(true, true, false), List.of(aquire(engine, first), aquire(engine, first), aquire(engine, second)));
			engine.getGenericService().sendMessageWithVoidReturn(first, new GenericRequest("Subaru::ASP", "releaseLoginLock"));
			assertEquals(List.of(true, false), List.of(aquire(engine, second), aquire(engine, first)));
		}
		finally
		{
			if (client != null)
				StandInServerClient.stopClient(client);
			server.stop();
		}
	}

	private static boolean aquire(ServerEngine engine, LoginSession loginSession) throws Exception
	{
		GenericRequest request = new GenericRequest("Subaru::ASP", "aquireLoginLock");
		request.put("username", "ASP01");
		// The request asks for the lock of user name ASP01, and only the approved flag of the
		// response is returned.
		return engine.getGenericService().sendMessageWithReturn(loginSession, request).getResponse().getBoolean("approved");
	}
}
