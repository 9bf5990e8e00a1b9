/*
 * Detects a running copy of the application through a ".lock" file in the given directory that
 * stores a localhost port, and claims that role when no copy answers. The constructor reads the
 * port, connects and runs a short text handshake. Only a peer that passes the handshake sets
 * otherInstanceRunning; an unreadable file or a failed or foreign peer gets the file deleted. If
 * no instance runs, the caller calls createLock to open a server socket, write its port into the
 * file and hold a shared lock on it, and shutdown later releases the lock and removes the file.
 */
package de.bravania.share;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleInstance {
	private static final Logger LOG = LoggerFactory.getLogger(SingleInstance.class);
	
	private boolean otherInstanceRunning = false;
	private int remotePort;
	
	private File lockFile;
	private FileInputStream lockFileInputStream;
	private FileLock lockFileLock;
	
	public SingleInstance(File appdataPath) throws IOException {
		lockFile = new File(appdataPath, ".lock");
		
		boolean tryConnect = false;
		boolean deleteFile = false;
		
		if (lockFile.exists()) {
			LOG.trace("Lock File '" + lockFile.getAbsolutePath() + "' existiert und wird ausgelesen");
			// Versuche zu eine Verbindung aufzubauen um rauszufinden, dass es wirklich einen anderen Prozess gibt
			try (DataInputStream in = new DataInputStream(new FileInputStream(lockFile))) {
				// readInt needs four bytes, so an empty or shorter file throws EOFException and is
				// handled as an unreadable lock file.
				remotePort = in.readInt();
				tryConnect = true;
			} catch (IOException e) {
				LOG.error("Fehler beim Einladen der Daten aus der '" + lockFile.getAbsolutePath() + "' Datei. Verwerfe .lock Datei und starte normal", e);
				deleteFile = true;
			}
		} 
		
		if (deleteFile) {
			if (!lockFile.delete()) {
				LOG.error("Datei '" + lockFile.getAbsolutePath() + "' konnte nicht gelöscht werden");
			}
		}
		
		
		if (tryConnect) {
			boolean deleteLock = false;
			LOG.trace("Versuche die Gegenstelle auf 127.0.0.1:"+ remotePort + " zu kontaktieren");
			try (Socket socket = new Socket("127.0.0.1", remotePort)) {
				// Bounds each readLine of the handshake to 5000 ms; a silent peer raises
				// SocketTimeoutException and is treated like a dead instance.
				socket.setSoTimeout(5000);
				try (PrintWriter socketOut = new PrintWriter(socket.getOutputStream());
					 BufferedReader socketIn = new BufferedReader (new InputStreamReader(socket.getInputStream()))) {				
					
					if (tryCommunicationWithOtherInstance(socketOut, socketIn)) {
						LOG.trace("Die Gegenstelle wurde als DMSClient anerkannt");
						otherInstanceRunning = true;
					} else {
						LOG.trace("Die Gegenstelle scheint ein Fremdrogramm zu sein da sie unsere Befehle nicht vestand. Die .lock Datei wird nun gelöscht.");
						deleteLock = true;
					}
				}
				
			} catch (IOException e) {
				LOG.warn("Die .lock verweist auf einen gestorbenen DMSClient, oder auf einen fremden Prozess. Es wird davon ausgegangen, dass die .lock Datei verwaist ist und gelöscht werden muss.", e);
				deleteLock = true;
			} finally {
				// Runs both for a refused or failed connection and for a peer that failed the
				// handshake; if the stale file cannot be removed the constructor throws, so no
				// object is created.
				if (deleteLock) {
					if (!lockFile.delete()) {
						LOG.error("Datei '" + lockFile.getAbsolutePath() + "' konnte nicht gelöscht werden");
						throw new IOException("Lockfile konnte nicht gelöscht werden");
					}
				}
			}
		} else {
			LOG.trace("Lock File '" + lockFile.getAbsolutePath() + "' existiert nicht. Es läuft demnach noch keine Instanz.");
		}
		
	}
	
	/**
	 * Needs a greeting of exactly "+OK", then sends PING and needs a reply starting with "+OK
	 * DMSClient v"; a closed connection reads as null and yields false.
	 */
	private boolean tryCommunicationWithOtherInstance(PrintWriter socketOut, BufferedReader socketIn) throws IOException {
		String line = socketIn.readLine();
		if (!"+OK".equals(line)) {
			return false;
		}
		
		socketOut.println("PING");
		socketOut.flush();
		
		line = socketIn.readLine();
		if (line == null || !line.startsWith("+OK DMSClient v")) {
			return false;
		}
		
		return true;
	}

	public boolean isOtherInstanceRunning() {
		return otherInstanceRunning;
	}
	
	public int getRemotePort() {
		return remotePort;
	}

	public ServerSocket createLock() throws IOException {
		if (otherInstanceRunning) {
			throw new IOException("Es läuft bereits eine andere Instanz");
		}

		ServerSocket serverSocket = null;
		try {

			// Erzeuge ServerSocket
			int port = 0;
			int backlog = 0;
			// A value that is not a number leaves port at 0, so the system picks a free port;
			// backlog 0 makes ServerSocket use its default queue length.
			if (System.getenv("DMSCLIENT_SOCKETPORT") != null) {
				try {
					port = Integer.parseInt(System.getenv("DMSCLIENT_SOCKETPORT"));
				} catch (Exception e) {
				}
			}

			// With the variable set the socket listens on all local addresses, otherwise only on
			// localhost.
			if (System.getenv("DMSCLIENT_SOCKETPORT") != null) {
				serverSocket = new ServerSocket(port, backlog);
			} else {
				serverSocket = new ServerSocket(port, backlog, InetAddress.getByName("localhost"));
			}

			// Schreibe lockfile
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(lockFile))) {
				// Written as a four-byte big-endian int, the format the constructor reads back
				// with readInt.
				out.writeInt(serverSocket.getLocalPort());
			}
			
			lockFileInputStream = new FileInputStream(lockFile);
			// Requests a shared lock over the whole file; tryLock returns null when another
			// process holds an overlapping exclusive lock, which is logged and the stream dropped,
			// yet the socket is still returned.
			lockFileLock = lockFileInputStream.getChannel().tryLock(0, Long.MAX_VALUE, true);
			if ( lockFileLock == null ) {
				LOG.warn(String.format("Konnte den Lock auf '%s' nicht erhalten", lockFile.getAbsolutePath()));
				
				try {
					lockFileInputStream.close();
				} catch (IOException e) {
					LOG.error("Fehler beim Close des InputStreams der LockDatei", e);
				} finally {
					lockFileInputStream = null;
				}
			}
			
			return serverSocket;
		} catch (Exception e) {
			if (serverSocket != null) {
				serverSocket.close();
			}
			throw new IOException("Unerwarteter Fehler beim erzeugen des LockFiles oder des Sockets: " + e.getLocalizedMessage());
		}
	}

	public void shutdown() {
		// A lock file belonging to another instance is left in place.
		if (otherInstanceRunning || lockFile == null) {
			return;
		}
		
		if ( lockFileLock != null ) {
			try {
				lockFileLock.release();
			} catch (IOException e) {
				LOG.error("Fehler beim Release des Shared-Lock", e);
			} finally {
				lockFileLock = null;
			}
		}
		
		if (lockFileInputStream != null) {
			try {
				lockFileInputStream.close();
			} catch (IOException e) {
				LOG.error("Fehler beim Close der Lock-Datei", e);
			} finally {
				lockFileInputStream = null;
			}
		}
		
		lockFile.delete();
	}

}
