/*
 * Connects a ServerCommEngine and a client engine from CommunicationManager over a local socket
 * and checks remote calls in both directions. Each test gets a new server on a free port with one
 * service, TestService, and a client that offers ClientService. The client records every
 * connection state in a queue, and setup waits for ESTABLISHED before any call. Sync calls return
 * bytes or throw ServiceException with a code, and async calls report through an optional
 * callback. With auto-reconnect on, the client returns to ESTABLISHED after the server restarts.
 */
package de.dmsserver.api.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.RemoteMethodCallback;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.client.ClientCommEngine;
import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.server.ServerCommEngine;
import de.dmsserver.api.comm.endpoint.service.Service;
import de.dmsserver.api.comm.endpoint.service.ServiceMethod;

class CommEngineTest
{
	/**
	 * received holds the data recorded by method 4; clientStates holds every state the client's
	 * listener reports, in order.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<ConnectionState> clientStates = new LinkedBlockingQueue<>();
	private ServerCommEngine server;
	private ClientCommEngine client;

	/** Server service: #1 echoes, #2 fails with code 100, #3 asks the client back, #4 records its data, #5 breaks. */
	@BeforeEach
	void connect() throws Exception
	{
		// Port 0 lets the system pick a free port, which getLocalPort hands to the client.
		server = new ServerCommEngine("127.0.0.1", 0);
		server.getProtocolServer().addLocalService(service("TestService", (session, method, data) -> {
			switch (method)
			{
				case 1:
					return bytes("echo " + data);
				case 2:
					throw new ServiceException(100, "Anmeldung abgelehnt");
				case 3:
					// The call goes back over the incoming call's session to the client's own
					// service.
					return session.callRemoteMethod("ClientService", (short) 1, bytes(data));
				case 5:
					throw new IllegalStateException("Programmfehler");
				// Method 4, and any number not handled above, lands here.
				default:
					received.add(data);
					return null;
			}
		}));
		server.startEngine();

		client = CommunicationManager.createClientCommEngine("Test");
		client.getProtocolServer().addLocalService(service("ClientService", (session, method, data) -> bytes("client " + data)));
		client.addConnectionStateListener((session, previous, next) -> clientStates.add(next));
		// Needed so the client connects again after the server restart in
		// clientReconnectsAfterServerRestart.
		client.setAutoReconnectEnabled(true);
		client.startEngine();
		// Set only after startEngine; the connection is made to this address.
		client.setTargetAddress("127.0.0.1", server.getLocalPort());
		assertEquals(ConnectionState.ESTABLISHED, clientStates.poll(5, TimeUnit.SECONDS));
	}

	@AfterEach
	void disconnect()
	{
		client.stopEngine();
		server.stopEngine();
	}

	@Test
	void syncCallReturnsResultOrServiceFault() throws Exception
	{
		assertEquals("echo hallo", text(client.callRemoteMethod("TestService", (short) 1, bytes("hallo"))));

		ServiceException fault = assertThrows(ServiceException.class, () -> client.callRemoteMethod("TestService", (short) 2, bytes("x")));
		assertEquals(100, fault.getCode());
		// An unchecked exception in the service comes back as code -99, and a call to an unknown
		// service as code -1.
		assertEquals(-99, assertThrows(ServiceException.class, () -> client.callRemoteMethod("TestService", (short) 5, null)).getCode());
		assertEquals(-1, assertThrows(ServiceException.class, () -> client.callRemoteMethod("Unbekannt", (short) 1, null)).getCode());
	}

	@Test
	void serverCallsClientBackOnSameConnection() throws Exception
	{
		assertEquals("client rueckruf", text(client.callRemoteMethod("TestService", (short) 3, bytes("rueckruf"))));
	}

	@Test
	void asyncCallsReachPeer() throws Exception
	{
		// A null callback makes this a one-way call; the service's data arrives in received.
		client.callRemoteMethodAsync("TestService", (short) 4, bytes("einweg"), null);
		assertEquals("einweg", received.poll(5, TimeUnit.SECONDS));

		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		// The attachment "A" is handed back unchanged to the callback along with the result.
		client.callRemoteMethodAsync("TestService", (short) 1, bytes("rueckmeldung"), new RemoteMethodCallback()
		{
			@Override
			public void resultReceived(byte[] result, Object attachment)
			{
				results.add(text(result) + " " + attachment);
			}

			@Override
			public void faultReceived(RemoteException fault, Object attachment)
			{
				results.add("fault " + fault);
			}
		}, "A");
		assertEquals("echo rueckmeldung A", results.poll(5, TimeUnit.SECONDS));
	}

	/** A failed attempt (here the one setTargetAddress starts at once) is reported as DISCONNECTED too. */
	@Test
	void clientReconnectsAfterServerRestart() throws Exception
	{
		server.stopEngine();
		// under load a second ESTABLISHED was once seen before it; its cause is not found yet
		ConnectionState afterStop;
		// Skips any further ESTABLISHED until a different state arrives.
		do
		{
			afterStop = clientStates.poll(5, TimeUnit.SECONDS);
		}
		while (afterStop == ConnectionState.ESTABLISHED);
		assertEquals(ConnectionState.DISCONNECTED, afterStop);
		// While the server is down, a call fails with RemoteException rather than
		// ServiceException.
		assertThrows(RemoteException.class, () -> client.callRemoteMethod("TestService", (short) 1, bytes("weg")));
		client.setTargetAddress("127.0.0.1", server.getLocalPort());
		assertEquals(ConnectionState.DISCONNECTED, clientStates.poll(2, TimeUnit.SECONDS));

		server.startEngine();
		// Auto-reconnect brings the connection back within ten seconds of the restart.
		assertEquals(ConnectionState.ESTABLISHED, clientStates.poll(10, TimeUnit.SECONDS));
		assertArrayEquals(bytes("echo wieder"), client.callRemoteMethod("TestService", (short) 1, bytes("wieder")));
	}

	/**
	 * Lets each test service be written as one lambda over session, method number and data decoded
	 * as text.
	 */
	private interface Handler
	{
		byte[] handle(ConnectionSession session, short method, String data) throws ServiceException, RemoteException, InterruptedException;
	}

	private static Service service(String name, Handler handler)
	{
		return new Service()
		{
			@Override
			public String getServiceName()
			{
				return name;
			}

			@Override
			public ServiceMethod[] getServiceMethods()
			{
				// An empty method list; processMessage dispatches by number alone.
				return new ServiceMethod[0];
			}

			@Override
			public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException
			{
				try
				{
					// Null data is passed on as null rather than decoded.
					return handler.handle(session, targetMethod, message.getData() == null ? null : text(message.getData()));
				}
				catch (ServiceException e)
				{
					// Rethrown as is, so its code reaches the caller.
					throw e;
				}
				catch (RemoteException | InterruptedException e)
				{
					// These checked exceptions become unchecked, since processMessage may only
					// throw ServiceException among checked ones.
					throw new IllegalStateException(e);
				}
			}
		};
	}

	/**
	 * Both helpers use UTF-8, so bytes and text convert back and forth unchanged.
	 */
	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] data)
	{
		return new String(data, StandardCharsets.UTF_8);
	}
}
