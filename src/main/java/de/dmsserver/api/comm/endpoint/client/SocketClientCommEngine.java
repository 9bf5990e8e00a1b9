/*
 * Keeps at most one TCP connection to a target address, connecting on a single scheduled connector
 * thread and queuing state-change notices onto a single events thread. Fields such as started,
 * targetAddress, connection and state change only under the engine's monitor, while socket
 * connects, name lookups, closing and remote calls run outside it. A generation counter, raised by
 * start, stop and address changes, is captured by each scheduled attempt so that outdated attempts
 * give up. Remote calls go to whichever Connection is current. A failed attempt, or
 * connectionClosed for the current connection, sets DISCONNECTED and, with auto-reconnect on,
 * schedules a retry after 3000 ms.
 */
package de.dmsserver.api.comm.endpoint.client;

import de.dmsserver.api.comm.endpoint.Connection;
import de.dmsserver.api.comm.endpoint.ConnectionState;
import de.dmsserver.api.comm.endpoint.ConnectionStateListener;
import de.dmsserver.api.comm.endpoint.ProtocolServer;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.RemoteMethodCallback;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.dmsserver.api.comm.endpoint.ServiceRegistry;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-Engine über eine einfache TCP-Verbindung ({@link Connection}).
 * <p>
 * Verbindungsversuche laufen auf einem eigenen Thread; die Zustandswechsel werden der Reihe nach auf einem
 * eigenen Thread gemeldet, die Listener dürfen darin blockierende Aufrufe machen. Ein fehlgeschlagener
 * Verbindungsversuch wird als DISCONNECTED gemeldet.
 */
public class SocketClientCommEngine implements ClientCommEngine
{

	private static final Logger							LOG						= LoggerFactory.getLogger(SocketClientCommEngine.class);

	/**
	 * Upper bound for one socket.connect; a timeout is an IOException and takes the normal failure
	 * path.
	 */
	private static final int							CONNECT_TIMEOUT_MILLIS	= 5000;
	private static final long							RECONNECT_DELAY_MILLIS	= 3000;

	private final String								name;
	/**
	 * The same registry is handed to every Connection, so services added at any time are visible
	 * to it.
	 */
	private final ServiceRegistry						services				= new ServiceRegistry();
	/**
	 * Copy-on-write lets the events thread iterate while other threads add listeners, without
	 * locking.
	 */
	private final List<ConnectionStateListener>			listeners				= new CopyOnWriteArrayList<>();
	private final ExecutorService						events;
	private final ScheduledExecutorService				connector;

	private boolean										started;
	private boolean										autoReconnectEnabled;
	private InetSocketAddress							targetAddress;
	/** Wird bei jedem Start, Stopp und Adresswechsel erhöht; ältere Verbindungsversuche verfallen damit */
	private int											generation;
	private Connection									connection;
	private ConnectionState								state					= ConnectionState.DISCONNECTED;

	public SocketClientCommEngine(String name)
	{
		this.name = name;
		// One daemon thread per executor: the threads do not keep the JVM alive, attempts never
		// overlap, and notices go out in queue order.
		events = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, name + "-events");
			thread.setDaemon(true);
			return thread;
		});
		connector = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, name + "-connector");
			thread.setDaemon(true);
			return thread;
		});
	}

	@Override
	public synchronized void startEngine()
	{
		if (started)
			return;
		started = true;
		// Invalidates any attempt still pending from before an earlier stop.
		generation++;
		// Without a target nothing is scheduled; a later setTargetAddress starts the first
		// attempt.
		if (targetAddress != null)
			scheduleConnect(0);
	}

	@Override
	public void stopEngine()
	{
		Connection old;
		synchronized (this)
		{
			started = false;
			generation++;
			// The connection is dropped and DISCONNECTED reported under the lock, but closed only
			// after the lock is released. connectionClosed for it then finds a null current
			// connection and returns, so there is no second notice and no reconnect.
			old = dropConnection();
		}
		if (old != null)
			old.close();
	}

	@Override
	public ProtocolServer getProtocolServer()
	{
		return services;
	}

	@Override
	public void addConnectionStateListener(ConnectionStateListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public synchronized void setAutoReconnectEnabled(boolean enabled)
	{
		autoReconnectEnabled = enabled;
	}

	@Override
	public void setTargetAddress(String host, int port)
	{
		Connection old;
		synchronized (this)
		{
			// Stored unresolved; the lookup is left to connect or getTargetAddress. Example:
			// connected with generation 3, a new target raises it to 4, drops the old connection
			// with one notice, and schedules attempt 4; anything still carrying 3 discards its
			// result.
			targetAddress = InetSocketAddress.createUnresolved(host, port);
			generation++;
			old = dropConnection();
			if (started)
				scheduleConnect(0);
		}
		if (old != null)
			old.close();
	}

	@Override
	public InetSocketAddress getTargetAddress()
	{
		InetSocketAddress address;
		synchronized (this)
		{
			address = targetAddress;
		}
		if (address == null || !address.isUnresolved())
			return address;

		// The lookup runs outside the monitor because it can block; if it fails, the result is
		// another unresolved address.
		InetSocketAddress resolved = new InetSocketAddress(address.getHostString(), address.getPort());
		synchronized (this)
		{
			// Stores the result only if the field was not replaced meanwhile, so a newer target is
			// never overwritten.
			if (targetAddress == address)
				targetAddress = resolved;
		}
		return resolved;
	}

	@Override
	public synchronized SocketAddress getRemoteSocketAddress()
	{
		return connection == null ? null : connection.getRemoteSocketAddress();
	}

	@Override
	public void terminateConnection()
	{
		Connection current;
		synchronized (this)
		{
			current = connection;
		}
		// Only closes; unlike stopEngine it neither clears the field nor raises the generation, so
		// any clearing and reconnect go through connectionClosed.
		if (current != null)
			current.close();
	}

	@Override
	public synchronized ConnectionState getConnectionState()
	{
		return state;
	}

	@Override
	public byte[] callRemoteMethod(String service, short method, byte[] data) throws ServiceException, RemoteException, InterruptedException
	{
		// The lock is held only while picking the connection, so a blocking call does not stall
		// the engine.
		return currentConnection().callRemoteMethod(service, method, data);
	}

	@Override
	public void callRemoteMethodAsync(String service, short method, byte[] data, RemoteMethodCallback callback, Object attachment)
			throws RemoteException
	{
		currentConnection().callRemoteMethodAsync(service, method, data, callback, attachment);
	}

	private synchronized Connection currentConnection() throws RemoteException
	{
		// Without a connection, calls fail at once rather than waiting for a reconnect.
		if (connection == null)
			throw new RemoteException("Keine Verbindung zum Server");
		return connection;
	}

	/**
	 * Löst die bestehende Verbindung von der Engine; der Aufrufer hält die Sperre und schließt sie danach.
	 */
	private Connection dropConnection()
	{
		Connection old = connection;
		if (old != null)
		{
			connection = null;
			// Notifies only when a connection existed, so stopping an idle engine sends nothing.
			changeState(ConnectionState.DISCONNECTED);
		}
		return old;
	}

	/**
	 * Der Aufrufer hält die Sperre, damit die Meldungen in der Reihenfolge der Wechsel hinausgehen.
	 */
	private void changeState(ConnectionState newState)
	{
		ConnectionState previousState = state;
		state = newState;
		// previousState and newState are captured under the lock, so each notice shows the
		// transition as it happened.
		events.execute(() -> {
			for (ConnectionStateListener listener : listeners)
			{
				try
				{
					listener.connectionStateChanged(this, previousState, newState);
				}
				catch (RuntimeException e)
				{
					// A throwing listener is logged and the remaining ones are still notified.
					LOG.error(name + ": Fehler in einem ConnectionStateListener", e);
				}
			}
		});
	}

	/**
	 * Der Aufrufer hält die Sperre.
	 */
	private void scheduleConnect(long delayMillis)
	{
		// The generation at scheduling time; connect compares it later.
		int attempt = generation;
		connector.schedule(() -> connect(attempt), delayMillis, TimeUnit.MILLISECONDS);
	}

	private void connect(int attempt)
	{
		InetSocketAddress target;
		synchronized (this)
		{
			// Skips the attempt when the engine is stopped, the attempt is outdated, or a
			// connection already exists.
			if (!started || attempt != generation || connection != null)
				return;
			target = targetAddress;
		}
		// A fresh address means a new name lookup on every attempt.
		InetSocketAddress address = new InetSocketAddress(target.getHostString(), target.getPort());

		Socket socket = new Socket();
		try
		{
			// A failed lookup takes the same path as a failed connect: DISCONNECTED notice, then a
			// retry if enabled.
			if (address.isUnresolved())
				throw new UnknownHostException(address.getHostString());
			socket.connect(address, CONNECT_TIMEOUT_MILLIS);
			synchronized (this)
			{
				// Stop or a target change may have happened during the blocking connect; the
				// socket is then discarded without a notice.
				if (!started || attempt != generation)
				{
					socket.close();
					return;
				}
				targetAddress = address;
				connection = new Connection(socket, this, services, this::connectionClosed);
				changeState(ConnectionState.ESTABLISHED);
				// Started after ESTABLISHED is queued and while the lock is held, so that notice
				// comes before any DISCONNECTED from connectionClosed.
				connection.start();
			}
			LOG.info(name + ": Verbunden mit " + address);
		}
		catch (IOException e)
		{
			try
			{
				socket.close();
			}
			catch (IOException closeFailure)
			{
				LOG.debug(name + ": Fehler beim Schließen des Sockets: " + closeFailure);
			}
			LOG.warn(name + ": Verbindung mit " + address + " fehlgeschlagen: " + e);
			synchronized (this)
			{
				if (!started || attempt != generation)
					return;
				// Sent even if the state was already DISCONNECTED, so each failed retry yields a
				// DISCONNECTED to DISCONNECTED notice.
				changeState(ConnectionState.DISCONNECTED);
				if (autoReconnectEnabled)
					scheduleConnect(RECONNECT_DELAY_MILLIS);
			}
		}
	}

	private void connectionClosed(Connection closedConnection)
	{
		synchronized (this)
		{
			// Ignores connections that were already dropped or replaced.
			if (connection != closedConnection)
				return;
			connection = null;
			changeState(ConnectionState.DISCONNECTED);
			// The retry carries the current generation, so a later stop or target change cancels
			// it.
			if (started && autoReconnectEnabled)
				scheduleConnect(RECONNECT_DELAY_MILLIS);
		}
		LOG.info(name + ": Die Verbindung zu " + closedConnection.getRemoteSocketAddress() + " wurde getrennt");
	}

}
