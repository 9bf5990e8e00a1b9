// Stands in for the Subaru ASP dealer portal (wss://asp.dealer-portal.example/dms/event-emitter): a Jetty WebSocket server that asks the dealer's DMS for vehicles.
package de.bravania.stub.subaru;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Das ASP-Portal nimmt unter /dms/event-emitter die Verbindung eines DMS an, wenn der Header x-auth ({"username","password"})
 * zu einem seiner Benutzer passt, und bestätigt sie mit CONFIRM_CONNECTION. Danach stellt es dem DMS Kennzeichenanfragen;
 * die nächste Textnachricht des DMS ist die Antwort.
 */
public class SubaruASPPortal
{
	public static final String	PATH	= "/dms/event-emitter";

	private final Map<String, String>	users;
	private final Map<String, DealerSocket>	dealers	= new ConcurrentHashMap<>();
	private final ObjectMapper	objectMapper	= new ObjectMapper();
	private final Server	server;

	/**
	 * @param port	0 für einen freien Port
	 * @param users	Benutzername → Passwort
	 */
	public SubaruASPPortal(int port, Map<String, String> users)
	{
		this.users = users;
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new WebSocketServlet()
		{
			@Override
			public void configure(WebSocketServletFactory factory)
			{
				factory.setCreator((request, response) -> {
					String username = authenticatedUser(request.getHeader("x-auth"));
					if (username == null)
					{
						try
						{
							response.sendForbidden("Benutzername oder Passwort falsch");
						}
						catch (IOException e)
						{
							;
						}
						return null;
					}
					return new DealerSocket(username);
				});
			}
		}), PATH);
		server.setHandler(context);
	}

	public void start() throws Exception
	{
		server.start();
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	public int getPort()
	{
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * @return	Die Antwort des DMS als JSON-Text
	 * @throws IllegalStateException	Der Benutzer ist nicht verbunden
	 */
	public String getVehiclesByLicensePlate(String username, String licensePlate) throws Exception
	{
		DealerSocket dealer = dealers.get(username);
		if (dealer == null)
			throw new IllegalStateException("Kein DMS mit dem Benutzer " + username + " verbunden");
		return dealer.request(objectMapper.createObjectNode().put("type", "GET_VEHICLE_BY_LICENSE_PLATE").put("licensePlate", licensePlate).toString());
	}

	private String authenticatedUser(String xAuth)
	{
		try
		{
			Map<?, ?> auth = objectMapper.readValue(xAuth, Map.class);
			Object username = auth.get("username");
			return username != null && users.containsKey(username) && users.get(username).equals(auth.get("password")) ? (String) username : null;
		}
		catch (IOException | IllegalArgumentException e)
		{
			return null;
		}
	}

	private class DealerSocket extends WebSocketAdapter
	{
		private final String	username;
		private final Object	requestLock	= new Object();
		private CompletableFuture<String>	pendingAnswer;

		DealerSocket(String username)
		{
			this.username = username;
		}

		@Override
		public void onWebSocketConnect(Session session)
		{
			super.onWebSocketConnect(session);
			dealers.put(username, this);
			try
			{
				session.getRemote().sendString("{\"type\":\"CONFIRM_CONNECTION\"}");
			}
			catch (IOException e)
			{
				session.close();
			}
		}

		@Override
		public void onWebSocketText(String message)
		{
			CompletableFuture<String> answer;
			synchronized (this)
			{
				answer = pendingAnswer;
				pendingAnswer = null;
			}
			if (answer != null)
				answer.complete(message);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason)
		{
			dealers.remove(username, this);
			super.onWebSocketClose(statusCode, reason);
		}

		String request(String message) throws Exception
		{
			synchronized (requestLock)
			{
				CompletableFuture<String> answer = new CompletableFuture<>();
				synchronized (this)
				{
					pendingAnswer = answer;
				}
				getSession().getRemote().sendString(message);
				return answer.get(30, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * Startet das Portal: Argumente Port und Benutzer als benutzer:passwort (Vorgabe 37290 ASP01:subaru). Jede Zeile der
	 * Standardeingabe "benutzer kennzeichen" fragt das DMS dieses Benutzers nach dem Kennzeichen und gibt die Antwort aus.
	 */
	public static void main(String[] args) throws Exception
	{
		Map<String, String> users = new HashMap<>();
		for (int i = 1; i < args.length; i++)
			users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
		if (users.isEmpty())
			users.put("ASP01", "subaru");
		SubaruASPPortal portal = new SubaruASPPortal(args.length > 0 ? Integer.parseInt(args[0]) : 37290, users);
		portal.start();
		System.out.println("Subaru-ASP-Portal: ws://127.0.0.1:" + portal.getPort() + PATH);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] parts = line.trim().split(" ", 2);
			if (parts.length < 2)
				continue;
			try
			{
				System.out.println(portal.getVehiclesByLicensePlate(parts[0], parts[1]));
			}
			catch (Exception e)
			{
				System.out.println("Fehler: " + e.getLocalizedMessage());
			}
		}
	}
}
