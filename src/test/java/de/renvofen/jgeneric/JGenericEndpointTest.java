/*
 * Wires two JGenericServer endpoints back to back through SynchronousTransferChannelAdapter: each
 * adapter hands its outgoing JSON straight to the other's receiveRequest, so no network is
 * involved. The tests check that a proxy call returns the provider's result and that a provider
 * can call back to its caller through JGenericRequestContext.getEndpoint while serving. They also
 * check that thrown exceptions arrive as RemoteException with a code, and that a context entry
 * added by a client handler reaches a server handler on the other side.
 */
package de.renvofen.jgeneric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.kfz3000.jgeneric.api.HelloWorldService;
import de.kfz3000.jgeneric.api.HelloWorldService.HelloIn;
import de.kfz3000.jgeneric.api.HelloWorldService.HelloOut;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;

import org.junit.jupiter.api.Test;

/**
 * Zwei Endpunkte, deren Kanäle direkt verbunden sind: A sendet an B und umgekehrt.
 */
class JGenericEndpointTest
{

	private SynchronousTransferChannelAdapter adapterA;
	private SynchronousTransferChannelAdapter adapterB;
	private final JGenericServer serverA = JGenericEndpointFactory.createServer();
	private final JGenericServer serverB = JGenericEndpointFactory.createServer();
	private final JGenericClient clientA;

	JGenericEndpointTest()
	{
		// The lambdas read adapterB and adapterA only when a message is sent, so adapterB may
		// still be null at this point. By the first call, the constructor has set both.
		adapterA = new SynchronousTransferChannelAdapter(json -> adapterB.receiveRequest(json));
		adapterB = new SynchronousTransferChannelAdapter(json -> adapterA.receiveRequest(json));
		clientA = serverA.createClient(adapterA);
		// This call is the only link between serverB and adapterB, so it is needed even though the
		// client it returns is dropped.
		serverB.createClient(adapterB);
	}

	private HelloOut helloToB(String message) throws RemoteException
	{
		return clientA.createProxy(HelloWorldService.class).hello(HelloIn.builder().message(message).build());
	}

	@Test
	void resultTravelsBothWays() throws RemoteException
	{
		serverA.registerProvider(HelloWorldService.class, in -> HelloOut.builder().response("A:" + in.message()).build());
		// B's provider calls back into A through the endpoint of the request being served, so the
		// reply nests: A answers "A:Hallo" and B wraps it as "B:A:Hallo".
		serverB.registerProvider(HelloWorldService.class, in -> {
			HelloOut fromA = JGenericRequestContext.getEndpoint().createProxy(HelloWorldService.class)
					.hello(HelloIn.builder().message(in.message()).build());
			return HelloOut.builder().response("B:" + fromA.response()).build();
		});

		assertEquals("B:A:Hallo", helloToB("Hallo").response());
	}

	@Test
	void providerErrorsArriveAsRemoteExceptionWithCode()
	{
		serverB.registerProvider(HelloWorldService.class, in -> {
			if (in.message().equals("error"))
				throw new RemoteException(1000, "Hyundai meldet einen Fehler");
			throw new IllegalStateException("RuntimeException wurde absichtlich ausgelöst");
		});

		RemoteException remote = assertThrows(RemoteException.class, () -> helloToB("error"));
		assertEquals(1000, remote.getCode());
		assertEquals("Hyundai meldet einen Fehler", remote.getMessage());

		// An unchecked exception from a provider must arrive with code -32603 and keep its
		// original message.
		RemoteException runtime = assertThrows(RemoteException.class, () -> helloToB("runtimeerror"));
		assertEquals(-32603, runtime.getCode());
		assertEquals("RuntimeException wurde absichtlich ausgelöst", runtime.getMessage());
	}

	@Test
	void ctxEntryOfClientOutHandlerBecomesRequestAttribute() throws RemoteException
	{
		// The client handler adds login-session-id to the outgoing request's context. On B, the
		// server handler copies it into a request attribute, which the provider then reads, so the
		// value crosses the channel and is visible during the provider call.
		clientA.addClientOutHandler(requestContext -> requestContext.appendCtxParameter("login-session-id", "42"));
		adapterB.addServerInHandler(requestContext -> JGenericRequestContext.setAttribute("de.kfz3000.LoginSession",
				requestContext.getCtxParameter("login-session-id")));
		serverB.registerProvider(HelloWorldService.class,
				in -> HelloOut.builder().response("Sitzung " + JGenericRequestContext.getAttribute("de.kfz3000.LoginSession")).build());

		assertEquals("Sitzung 42", helloToB("Hallo").response());
	}

}
