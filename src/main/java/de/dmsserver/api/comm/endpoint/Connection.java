/*
 * Framed two-way RPC over one TCP socket. start() launches a reader thread that parses
 * length-prefixed frames and schedules a shared keep-alive check that pings the peer. Outgoing
 * two-way calls register a future under a call id, which is completed when the matching RESULT or
 * FAULT arrives. Incoming CALL frames run on a shared worker pool, go to a service from the
 * ServiceRegistry and are answered with RESULT or FAULT. Every frame goes out through send, and
 * close() cleans up only once: it fails outstanding calls and runs the close handler.
 */
package de.dmsserver.api.comm.endpoint;

import de.dmsserver.api.comm.endpoint.message.InflowMessage;
import de.dmsserver.api.comm.endpoint.service.Service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine TCP-Verbindung zu einer Gegenstelle. Beide Seiten rufen über dieselbe Verbindung die Dienste
 * der jeweils anderen Seite auf.
 * <p>
 * Rahmen: {@code int32 Länge | byte Art | int32 Aufruf-ID | Inhalt}, die Länge zählt Art, Aufruf-ID und Inhalt.
 * CALL (1): {@code UTF Dienst | short Methode | byte Flags (1 = ohne Antwort) | int32 n (-1 = null) | n Bytes};
 * RESULT (2): {@code int32 n (-1 = null) | n Bytes}; FAULT (3): {@code int32 Code | int32 n (-1 = null) | n Bytes Text in UTF-8};
 * PING (4) und PONG (5) ohne Inhalt.
 */
public class Connection implements ConnectionSession
{

	private static final Logger						LOG						= LoggerFactory.getLogger(Connection.class);

	private static final byte						CALL					= 1;
	private static final byte						RESULT					= 2;
	private static final byte						FAULT					= 3;
	private static final byte						PING					= 4;
	private static final byte						PONG					= 5;

	private static final byte						FLAG_ONE_WAY			= 1;

	/**
	 * Fault codes for an unknown service and for a RuntimeException thrown by a service; any other
	 * code comes from a ServiceException that a service throws.
	 */
	private static final int						FAULT_UNKNOWN_SERVICE	= -1;
	private static final int						FAULT_INTERNAL_ERROR	= -99;

	private static final long						PING_INTERVAL_MILLIS	= 30000;
	/**
	 * Three ping intervals. A connection is dropped at the first check that finds more than 90 s
	 * without a frame, which is 90 to 120 s after the last one.
	 */
	private static final long						SILENCE_TIMEOUT_MILLIS	= 90000;

	/**
	 * Numbers worker threads across all connections, because the pool is static and shared.
	 */
	private static final AtomicInteger				workerCount				= new AtomicInteger();

	/** Führt eingehende Aufrufe und die Callbacks asynchroner Aufrufe aus */
	private static final ExecutorService			WORKERS					= Executors.newCachedThreadPool(runnable -> {
																				Thread thread = new Thread(runnable, "comm-worker-" + workerCount.incrementAndGet());
																				// Daemon threads, so neither the idle pool nor the
																				// keep-alive scheduler keeps the JVM running.
																				thread.setDaemon(true);
																				return thread;
																			});

	private static final ScheduledExecutorService	KEEP_ALIVE				= Executors.newSingleThreadScheduledExecutor(runnable -> {
																				// A single scheduler thread runs the checkAlive of
																				// every connection, so one slow check delays the
																				// others.
																				Thread thread = new Thread(runnable, "comm-keepalive");
																				thread.setDaemon(true);
																				return thread;
																			});

	private final Socket							socket;
	private final CommEngine						engine;
	private final ServiceRegistry					services;
	private final Consumer<Connection>				closeHandler;
	private final DataInputStream					in;
	private final DataOutputStream					out;
	/**
	 * Holds only two-way calls. An entry is removed by completeCall, by call when sending fails,
	 * or by close.
	 */
	private final Map<Integer, CompletableFuture<byte[]>>	pendingCalls	= new ConcurrentHashMap<>();
	/**
	 * The first outgoing id is 1. The peer numbers its own calls independently; this does not
	 * clash, because ids here are only matched against incoming RESULT and FAULT frames.
	 */
	private final AtomicInteger						nextCallId				= new AtomicInteger();
	private final AtomicBoolean						closed					= new AtomicBoolean();
	/**
	 * Written by the reader thread and read by the keep-alive thread, hence volatile.
	 */
	private volatile long							lastReceived;
	private volatile ScheduledFuture<?>				keepAlive;

	/**
	 * @param socket	Der verbundene Socket
	 * @param engine	Die Engine, die den lokalen Diensten übergeben wird
	 * @param services	Die lokalen Dienste, die die Gegenstelle rufen kann
	 * @param closeHandler	Wird einmal gerufen, wenn die Verbindung getrennt wurde
	 */
	public Connection(Socket socket, CommEngine engine, ServiceRegistry services, Consumer<Connection> closeHandler) throws IOException
	{
		this.socket = socket;
		this.engine = engine;
		this.services = services;
		this.closeHandler = closeHandler;
		// Disables Nagle's algorithm so small frames such as PING or short replies leave right
		// after the flush.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Buffered so that the length prefix and body written by send go out together on flush.
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/**
	 * Startet den Lese-Thread und das Keep-Alive.
	 */
	public void start()
	{
		// Must be set before scheduling; otherwise the first check would compare against 0 and
		// drop the connection at once.
		lastReceived = System.currentTimeMillis();
		// The first check runs one interval after start, not immediately.
		keepAlive = KEEP_ALIVE.scheduleAtFixedRate(this::checkAlive, PING_INTERVAL_MILLIS, PING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
		Thread reader = new Thread(this::readFrames, "comm-reader-" + socket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Trennt die Verbindung. Offene Aufrufe enden mit einer {@link RemoteException}.
	 */
	public void close()
	{
		// Only the first caller gets past this, so a read error, a send failure and an explicit
		// close together still run the cleanup and closeHandler once.
		if (!closed.compareAndSet(false, true))
			return;

		if (keepAlive != null)
			keepAlive.cancel(false);
		try
		{
			// Closing the socket makes the reader's blocked readInt fail, which ends readFrames;
			// its finally block then calls close again, which returns at once.
			socket.close();
		}
		catch (IOException e)
		{
			LOG.debug("Fehler beim Schließen des Sockets: " + e);
		}
		for (Integer callId : pendingCalls.keySet())
		{
			// remove() takes each entry out before failing it, so a reply that arrives during
			// close no longer finds the call.
			CompletableFuture<byte[]> call = pendingCalls.remove(callId);
			if (call != null)
				call.completeExceptionally(new RemoteException("Die Verbindung zu " + getRemoteSocketAddress() + " wurde getrennt"));
		}
		closeHandler.accept(this);
	}

	public SocketAddress getRemoteSocketAddress()
	{
		return socket.getRemoteSocketAddress();
	}

	@Override
	public ConnectionState getConnectionState()
	{
		return closed.get() ? ConnectionState.DISCONNECTED : ConnectionState.ESTABLISHED;
	}

	@Override
	public byte[] callRemoteMethod(String service, short method, byte[] data) throws ServiceException, RemoteException, InterruptedException
	{
		try
		{
			// Blocks the caller until the result, a fault or the connection closing; the only
			// limit is the keep-alive, which drops a silent peer.
			return call(service, method, data, false).get();
		}
		catch (ExecutionException e)
		{
			throw (RemoteException) e.getCause();
		}
	}

	@Override
	public void callRemoteMethodAsync(String service, short method, byte[] data, RemoteMethodCallback callback, Object attachment)
			throws RemoteException
	{
		// A null callback sends the call as one-way, so the peer sends no reply and no future is
		// registered.
		CompletableFuture<byte[]> call = call(service, method, data, callback == null);
		if (callback != null)
		{
			// The callback runs on a worker thread rather than the reader, so it may itself make
			// blocking calls on this connection.
			call.whenCompleteAsync((result, fault) -> {
				if (fault == null)
					callback.resultReceived(result, attachment);
				else
					callback.faultReceived((RemoteException) fault, attachment);
			}, WORKERS);
		}
	}

	/**
	 * Sendet einen Aufruf. Bei einem Aufruf ohne Antwort wird das Ergebnis nie gesetzt.
	 */
	private CompletableFuture<byte[]> call(String service, short method, byte[] data, boolean oneWay) throws RemoteException
	{
		int callId = nextCallId.incrementAndGet();
		CompletableFuture<byte[]> call = new CompletableFuture<>();
		// Registered before sending, because the reader thread can receive the reply before send
		// returns.
		if (!oneWay)
			pendingCalls.put(callId, call);
		try
		{
			// A close that happens after registration fails the future through close itself; a
			// close that happened earlier takes the IOException path below, which unregisters the
			// call.
			if (closed.get())
				throw new IOException("Die Verbindung ist getrennt");

			Frame frame = new Frame(CALL, callId);
			frame.writeUTF(service);
			frame.writeShort(method);
			frame.writeByte(oneWay ? FLAG_ONE_WAY : 0);
			writeData(frame, data);
			send(frame);
		}
		catch (IOException e)
		{
			pendingCalls.remove(callId);
			throw new RemoteException("Der Aufruf " + service + "#" + method + " konnte nicht gesendet werden", e);
		}
		return call;
	}

	private void send(Frame frame) throws IOException
	{
		byte[] bytes = frame.toByteArray();
		try
		{
			// The reader (PONG), the workers (replies), the keep-alive thread and callers all
			// send; the lock keeps their length prefixes and bodies from interleaving.
			synchronized (out)
			{
				// The length counts kind, call id and payload. A PING is 1 + 4 = 5 bytes, sent as
				// the int 5 followed by those bytes.
				out.writeInt(bytes.length);
				out.write(bytes);
				out.flush();
			}
		}
		catch (IOException e)
		{
			// A failed write closes the whole connection, so every pending call fails with it.
			close();
			throw e;
		}
	}

	private void readFrames()
	{
		try
		{
			while (true)
			{
				int length = in.readInt();
				// 5 bytes is the fixed header of kind plus call id, so a shorter length cannot be
				// a frame; the exception ends the loop and closes the connection.
				if (length < 5)
					throw new IOException("Ungültige Rahmenlänge " + length);
				byte[] frame = new byte[length];
				in.readFully(frame);
				// Any frame counts as a sign of life, not only a PONG.
				lastReceived = System.currentTimeMillis();
				frameReceived(new DataInputStream(new ByteArrayInputStream(frame)));
			}
		}
		catch (IOException e)
		{
			// Logged only when the peer or the network ended the connection; after a local close,
			// the read error is expected.
			if (!closed.get())
				LOG.debug("Die Verbindung zu " + getRemoteSocketAddress() + " ist beendet: " + e);
		}
		finally
		{
			close();
		}
	}

	private void frameReceived(DataInputStream frame) throws IOException
	{
		byte kind = frame.readByte();
		int callId = frame.readInt();
		switch (kind)
		{
			case CALL:
				String service = frame.readUTF();
				short method = frame.readShort();
				boolean oneWay = (frame.readByte() & FLAG_ONE_WAY) != 0;
				byte[] data = readData(frame);
				// Handed to a worker so a slow service does not stall the reader, which must keep
				// reading to deliver results for calls the service itself makes.
				WORKERS.execute(() -> dispatch(callId, service, method, data, oneWay));
				break;
			case RESULT:
				completeCall(callId, readData(frame), null);
				break;
			case FAULT:
				int code = frame.readInt();
				byte[] text = readData(frame);
				// Decoded as UTF-8, matching how process writes the text; a null text stays null.
				completeCall(callId, null, new ServiceException(code, text == null ? null : new String(text, StandardCharsets.UTF_8)));
				break;
			case PING:
				// The PONG echoes the call id of the PING.
				send(new Frame(PONG, callId));
				break;
			case PONG:
				break;
			default:
				LOG.warn("Unbekannte Rahmenart " + kind + " von " + getRemoteSocketAddress());
		}
	}

	private void completeCall(int callId, byte[] result, ServiceException fault)
	{
		CompletableFuture<byte[]> call = pendingCalls.remove(callId);
		// A reply whose id is no longer registered, for example because close already failed that
		// call, is only logged.
		if (call == null)
			LOG.debug("Antwort auf einen unbekannten Aufruf " + callId);
		else if (fault == null)
			call.complete(result);
		else
			call.completeExceptionally(fault);
	}

	/**
	 * Führt einen eingehenden Aufruf aus und sendet die Antwort, wenn eine erwartet wird.
	 */
	private void dispatch(int callId, String serviceName, short method, byte[] data, boolean oneWay)
	{
		try
		{
			Frame reply = process(callId, serviceName, method, data);
			// For a one-way call the reply is built but dropped, so a failure in the service shows
			// up only in the log.
			if (!oneWay)
				send(reply);
		}
		catch (IOException e)
		{
			LOG.debug("Die Antwort auf " + serviceName + "#" + method + " konnte nicht gesendet werden: " + e);
		}
	}

	private Frame process(int callId, String serviceName, short method, byte[] data) throws IOException
	{
		int code;
		String message;
		try
		{
			Service service = services.getLocalService(serviceName);
			// For example, a call to an unregistered name is answered with a FAULT frame carrying
			// code -1 and a text naming the service.
			if (service == null)
				throw new ServiceException(FAULT_UNKNOWN_SERVICE, "Unbekannter Dienst: " + serviceName);

			byte[] result = service.processMessage(engine, this, method, new InflowMessage(data));
			Frame frame = new Frame(RESULT, callId);
			writeData(frame, result);
			return frame;
		}
		catch (ServiceException e)
		{
			LOG.debug("Der Aufruf " + serviceName + "#" + method + " endet mit Fehler " + e.getCode() + ": " + e.getMessage());
			code = e.getCode();
			message = e.getMessage();
		}
		catch (RuntimeException e)
		{
			LOG.error("Fehler beim Ausführen von " + serviceName + "#" + method, e);
			code = FAULT_INTERNAL_ERROR;
			// A RuntimeException is sent as code -99, with the exception's toString as the text.
			message = e.toString();
		}
		Frame frame = new Frame(FAULT, callId);
		frame.writeInt(code);
		// The text is written as a length-prefixed UTF-8 block, or -1 for a null message.
		writeData(frame, message == null ? null : message.getBytes(StandardCharsets.UTF_8));
		return frame;
	}

	/**
	 * Sendet ein PING oder trennt eine Gegenstelle, von der zu lange nichts kam.
	 */
	private void checkAlive()
	{
		// For example, if the last frame came 95 s ago the connection is closed; after 89 s
		// another PING is sent instead.
		if (System.currentTimeMillis() - lastReceived > SILENCE_TIMEOUT_MILLIS)
		{
			LOG.warn("Von " + getRemoteSocketAddress() + " kam zu lange nichts, die Verbindung wird getrennt");
			close();
			return;
		}
		try
		{
			// Call id 0 is never registered, and the peer only echoes it back in the PONG.
			send(new Frame(PING, 0));
		}
		catch (IOException e)
		{
			// If the PING failed, send has already closed the connection, so only logging is left.
			LOG.debug("PING an " + getRemoteSocketAddress() + " fehlgeschlagen: " + e);
		}
	}

	private static void writeData(DataOutputStream stream, byte[] data) throws IOException
	{
		if (data == null)
		{
			// -1 marks null, which keeps null and an empty array (length 0) distinct on the wire.
			stream.writeInt(-1);
		}
		else
		{
			stream.writeInt(data.length);
			stream.write(data);
		}
	}

	private static byte[] readData(DataInputStream stream) throws IOException
	{
		int length = stream.readInt();
		// Any negative length is read as null, mirroring writeData.
		if (length < 0)
			return null;
		byte[] data = new byte[length];
		stream.readFully(data);
		return data;
	}

	/**
	 * Ein Rahmen, der im Speicher aufgebaut und dann am Stück gesendet wird.
	 */
	private static class Frame extends DataOutputStream
	{

		Frame(byte kind, int callId) throws IOException
		{
			// Collects the frame in memory so send knows its total length before writing the
			// prefix.
			super(new ByteArrayOutputStream());
			writeByte(kind);
			writeInt(callId);
		}

		byte[] toByteArray()
		{
			// out is the ByteArrayOutputStream passed to super, held in the protected field of
			// FilterOutputStream.
			return ((ByteArrayOutputStream) out).toByteArray();
		}

	}

}
