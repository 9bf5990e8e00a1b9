// Stands in for the server side of the maker's comm library.
package de.dmsserver.api.comm.endpoint.server;

import de.dmsserver.api.comm.endpoint.CommEngine;
import de.dmsserver.api.comm.endpoint.Connection;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.ConnectionStateListener;
import de.dmsserver.api.comm.endpoint.ProtocolServer;
import de.dmsserver.api.comm.endpoint.ServiceRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nimmt Verbindungen an; jede wird eine {@link Connection}, über die auch die Dienste des Clients gerufen werden.
 * Alle Verbindungen teilen sich die lokalen Dienste. Zustandswechsel werden der Reihe nach auf einem eigenen
 * Thread gemeldet.
 */
public class ServerCommEngine implements CommEngine
{

	private static final Logger						LOG			= LoggerFactory.getLogger(ServerCommEngine.class);

	private final String							bindHost;
	private final ServiceRegistry					services	= new ServiceRegistry();
	private final List<ConnectionStateListener>		listeners	= new CopyOnWriteArrayList<>();
	private final List<Connection>					sessions	= new CopyOnWriteArrayList<>();
	private final ExecutorService					events;

	private int										port;
	private ServerSocket							serverSocket;

	/**
	 * @param bindHost	Die lokale Adresse; null für alle
	 * @param port	Der Port; 0 wählt beim ersten Start einen freien Port, der danach beibehalten wird
	 */
	public ServerCommEngine(String bindHost, int port)
	{
		this.bindHost = bindHost;
		this.port = port;
		events = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "comm-server-events");
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	public synchronized void startEngine()
	{
		if (serverSocket != null)
			return;

		ServerSocket server = null;
		try
		{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(bindHost == null ? new InetSocketAddress(port) : new InetSocketAddress(bindHost, port));
		}
		catch (IOException e)
		{
			try
			{
				if (server != null)
					server.close();
			}
			catch (IOException closeFailure)
			{
				LOG.debug("Fehler beim Schließen des Server-Sockets: " + closeFailure);
			}
			throw new UncheckedIOException("Der Port " + port + " konnte nicht geöffnet werden", e);
		}
		port = server.getLocalPort();
		serverSocket = server;

		ServerSocket acceptingSocket = server;
		Thread acceptor = new Thread(() -> acceptConnections(acceptingSocket), "comm-server-" + port);
		acceptor.start();
		LOG.info("Verbindungen werden auf Port " + port + " angenommen");
	}

	@Override
	public void stopEngine()
	{
		ServerSocket server;
		synchronized (this)
		{
			server = serverSocket;
			serverSocket = null;
		}
		if (server == null)
			return;

		try
		{
			server.close();
		}
		catch (IOException e)
		{
			LOG.debug("Fehler beim Schließen des Server-Sockets: " + e);
		}
		for (Connection session : sessions)
			session.close();
	}

	@Override
	public ProtocolServer getProtocolServer()
	{
		return services;
	}

	public void addConnectionStateListener(ConnectionStateListener listener)
	{
		listeners.add(listener);
	}

	public List<ConnectionSession> getConnectionSessions()
	{
		return new ArrayList<>(sessions);
	}

	/**
	 * @return	Der Port, auf dem die Engine Verbindungen annimmt (nach dem Start auch bei Port 0)
	 */
	public synchronized int getLocalPort()
	{
		return port;
	}

	private void acceptConnections(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				synchronized (this)
				{
					if (serverSocket != server)
					{
						socket.close();
						return;
					}
					Connection session = new Connection(socket, this, services, this::sessionClosed);
					sessions.add(session);
					fireStateChanged(session, ConnectionState.DISCONNECTED, ConnectionState.ESTABLISHED);
					session.start();
				}
				LOG.info("Verbindung von " + socket.getRemoteSocketAddress() + " angenommen");
			}
			catch (IOException e)
			{
				if (!server.isClosed())
					LOG.warn("Fehler beim Annehmen einer Verbindung: " + e);
			}
		}
	}

	private synchronized void sessionClosed(Connection session)
	{
		if (sessions.remove(session))
		{
			fireStateChanged(session, ConnectionState.ESTABLISHED, ConnectionState.DISCONNECTED);
			LOG.info("Die Verbindung zu " + session.getRemoteSocketAddress() + " wurde getrennt");
		}
	}

	private void fireStateChanged(ConnectionSession session, ConnectionState previousState, ConnectionState newState)
	{
		events.execute(() -> {
			for (ConnectionStateListener listener : listeners)
			{
				try
				{
					listener.connectionStateChanged(session, previousState, newState);
				}
				catch (RuntimeException e)
				{
					LOG.error("Fehler in einem ConnectionStateListener", e);
				}
			}
		});
	}

}
