package de.bravania.client.comm.socket;

import de.bravania.client.Client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * diese Klasse delegiert die Anfrage des ClientProtokols an einen konfigurierten
 * ProtocolHandler, der die Implementierungen enthält.
 * 
 * Params:
 * @see ProtocolHandler - Schnittstelle für ProtocolHandler
 * @see DMSProtocolHandler - ein implementierter ProtocolHandler
 * @see SocketControllerEngine - der zugehörige SocketController
 * @see Client - der zugehörige Client
 */
public class SocketCommunicationThread extends Thread implements ConnectionHandler {
	private final static Logger LOG = LoggerFactory.getLogger(SocketCommunicationThread.class);

	private Socket clientSocket;
	private ProtocolHandler protocolHandler;
	private SocketControllerEngine socketCommunicationServer;
	private boolean active = true;
	private BufferedWriter out = null;
	private BufferedReader in = null;
	private boolean shutdown = false;

	private Client client;

	/**
	 * One instance serves one accepted socket. A protocol handler must be set before start(),
	 * since run() calls it without a null check.
	 */
	public SocketCommunicationThread(Client client, SocketControllerEngine socketCommunicationServer, Socket clientSocket) {
		super("SocketComm:Client");		
		this.client = client;
		this.socketCommunicationServer = socketCommunicationServer;
		this.clientSocket = clientSocket;
	}

	public void shutdown() {
		active = false;
		shutdown = true;
		try {
			clientSocket.close();
		} catch (IOException e) {
			// egal
		}
	}

	@Override
	public void run() {
		try {
			// ISO-8859-1 is used in both directions, so every byte maps to exactly one char.
			out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "ISO8859-1"));
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "ISO8859-1"));			
			// solange aktiv, die Verbindung behalten
			while (active) {
				
				// vor dem ersten Lesen die Antwort auf den Verbindungsaufbau ausgeben
				String input = null;
				String response = null;
				
				response = protocolHandler.processConnection();
				if (response != null)
					println(response);
				
				// hier wird gelesen
				// erst wenn der Stream geschlossen wird, liefert readLine null
				while (active && (input = in.readLine()) != null) {
					if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace())
						LOG.trace("Socket input: " + input);
					response = protocolHandler.processInput(input);
					if (response != null)
						println(response);
				}
				if (input == null)
					active = false;
				
				response = protocolHandler.processDisconnection();
				if (response != null)
					println(response);
		
			}
		} catch (IOException e) {
			// After shutdown() closes the socket, the blocked read ends with an IOException. That
			// case is expected and is not logged. A last notice is tried, and its failure is
			// ignored.
			if (shutdown && out != null) {
				try {
					println("SERVERSHUTDOWN IN PROGRESS");
				} catch (IOException e1) {
				}
			} else {
				LOG.error(e.getMessage(), e);
			}
		} catch (RuntimeException e) {
			LOG.error(e.getMessage(), e);
		} catch (ProtocolException e) {
			LOG.error(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					// egal
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// egal
				}
			}
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (Exception e) {
					// egal
				}
			}
		}
		// der Thread wurde nicht durch SocketController geschlossen, wird entfernt
		if (!shutdown) {
			// Only a thread that ended on its own removes itself. On shutdown the engine walks the
			// pool and joins each thread.
			socketCommunicationServer.removeThread(this);
		}
		if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
			LOG.trace("Socket wird geschlossen");
		}
	}

	// Flag für die Freigabe des Streams
	@Override
	public void closeConnection() {
		// Only the flag is cleared. A blocked readLine notices it only after the next line arrives
		// or the stream ends.
		active = false;
	}

	@Override
	public ProtocolHandler getProtocolHandler() {
		return protocolHandler;
	}

	@Override
	public void setProtocolHandler(ProtocolHandler protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	@Override
	public String toString() {
		return "SocketCommunicationThread, Socket: " + clientSocket.toString();
	}

	// schreibt eine Zeile mit CRLF-Abschluss in den Stream
	private void println(String line) throws IOException {
		if (LOG.isTraceEnabled() && client.getStartParams().isProtoTrace()) {
			LOG.trace("SocketOutput: " + line);
		}
		// Each line ends in CRLF whatever the platform. The flush makes the peer see each response
		// at once.
		out.write(line);
		out.write("\r\n");
		out.flush();
	}
}
