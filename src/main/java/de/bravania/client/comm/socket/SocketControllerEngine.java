package de.bravania.client.comm.socket;

import de.bravania.client.Client;
import de.bravania.client.comm.socket.protocol.DMSProtocolHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Diese Klasse beinhaltet den eigentlichen SocketListener, der eingehende Verbindungen aufnimmt.
 * Diese Eingehenden Verbindungen werden in neue SocketCommunicationThreads überführt.
 * Das Protokoll nimmt anschließend der ProtocolHandler auf.
 * 
 * Params:
 * @see ProtocolHandler - die Schnittstelle zum ProtocolHandler, der aufgerufen wird
 * @see Client - der zugehörige Client
 * @see SocketCommunicationThread - hier werden die Dialoge mit den Gegenstellen geführt
 * @see DMSProtocolHandler - Protokoll, das der Socket ansprechen kann
 */
public class SocketControllerEngine {
	private final static Logger LOG = LoggerFactory.getLogger(SocketControllerEngine.class);

	private SocketCommunicationEngineThread communicationThread;
	private Client client;
	private boolean running = true;
	private List<SocketCommunicationThread> threadPool;
	private ServerSocket ss;

	public SocketControllerEngine(Client client, ServerSocket serverSocket) throws IOException {
		this.client = client;
		this.ss = serverSocket;
		communicationThread = new SocketCommunicationEngineThread();
		// The accept thread adds to the pool while connection threads remove themselves. The
		// copy-on-write list lets the loops iterate a snapshot without
		// ConcurrentModificationException.
		threadPool = Collections.synchronizedList(new CopyOnWriteArrayList<SocketCommunicationThread>());
	}

	// lokaler Port des ServerSockets
	public int getLocalPort() {
		return ss.getLocalPort();
	}

	public void shutdownEngine() {
		// running is cleared before the socket is closed. The IOException that accept() then
		// throws ends the loop instead of causing another accept.
		running = false;
		try {
			if (ss != null)
				ss.close();
		} catch (IOException e) {
			LOG.error("Fehler beim Schließen des ServerSockets", e);
		}
	}

	/**
	 * Waits without a time limit for each connection thread, then at most 10000 ms for the accept
	 * thread.
	 */
	public void join() {
		Iterator<SocketCommunicationThread> iter = threadPool.iterator();
		while (iter.hasNext()) {
			SocketCommunicationThread thread = iter.next();
			try {
				thread.join();
			} catch (InterruptedException e) {				
			}
		}
		try {
			communicationThread.join(10000);
		} catch (InterruptedException e) {
			LOG.error("Fehler beim Joinen des communicationThreads", e);
		}
	}

	void removeThread(SocketCommunicationThread thread) {
		threadPool.remove(thread);
	}

	// der Main Thread als Hintergrundprozess
	public void startEngine() {
		communicationThread.start();
		LOG.trace("SocketControllerEngine gestartet auf Port: " + getLocalPort());
	}

	// für die Kommunikation implementiert als innere Klasse,
	// da auf Instanzvariablen der umschließenden Klasse 
	// zugegriffen werden muss
	class SocketCommunicationEngineThread extends Thread {
		
		// Konstruktur für den Kommunikationsthread
		public SocketCommunicationEngineThread() {
			super("SocketComm:Server");
		}
		
		@Override
		public void run() {

			// solange "running", werden Socketverbindungen aufgenommen
			while (running) {
				// An IOException from accept() is ignored; the loop re-checks running and either
				// waits again or stops.
				Socket clientSocket = null;
				try {
					// wirft IOException, wenn SocketControllerEngine beendet wird
					clientSocket = ss.accept();
					if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
						LOG.trace("Neue Verbindung aufgenommen");
					}
					// neuer Thread für die Kommunikation, Socket wird übergeben
					SocketCommunicationThread thread = new SocketCommunicationThread(client, SocketControllerEngine.this,
							clientSocket);
					// DMSProtocolHandler als ProtocolHandler setzen
					thread.setProtocolHandler(new DMSProtocolHandler(client, thread));
					// The thread is added before start(), so its removeThread can never run ahead
					// of the add.
					threadPool.add(thread);
					// Start des Threads -> Verbindung mit der Gegenstelle
					thread.start();
				} catch (IOException e) {
					// egal
				}

			}
			/*
			 * Subthreads sauber runterfahren: Wir können nicht erwarten, dass die Subthreads sich von selbst beenden
			 */
			try {
				// All threads are signalled first and joined afterwards, so they close in parallel
				// rather than one by one.
				for (SocketCommunicationThread socketCommunicationThread : threadPool) {
					LOG.trace("Beende SocketCommunicationThread: " + socketCommunicationThread);
					socketCommunicationThread.shutdown();
				}
				// und nun auf alle warten
				for (SocketCommunicationThread socketCommunicationThread : threadPool) {
					try {
						LOG.trace("Warte auf SocketCommunicationThread: " + socketCommunicationThread);
						socketCommunicationThread.join();
					} catch (InterruptedException e) {
					}
				}
			} catch (RuntimeException e) {
				LOG.error("Fehler beim Beenden", e);
			}
			LOG.trace("SocketCommunicationEngineThread beendet");
		}
	}
}
