// Stands in for the maker's DMS server: its single line text protocol (default port 37268) to remote targets.
package de.bravania.stub.dmsserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Textprotokoll (ISO-8859-1, Zeilen mit CRLF): Begrüßung "+OK ...", dann "auth" → "+OK", "user KUERZEL#FIRMA|F" (ohne Antwort),
 * "pass PASSWORT" → "+OK"/"-ERR", "slp" → "+OK"; danach je Zeile "ZIEL Nachricht" → eine Ergebniszeile; "quit" beendet.
 * Ziele: ECHO (gibt die Nachricht zurück), WHOAMI (der angemeldete Benutzer), FORD::LDS ("execute", "defect --enable|--disable"),
 * UPDATE (das Update eines DMS-Verzeichnisses, siehe {@link DMSUpdate}).
 */
public class SingleLineProtocolServer
{
	private static final Logger	LOG				= LoggerFactory.getLogger(SingleLineProtocolServer.class);

	private final ServerDatabase	database;
	private final String			bindHost;
	private final DMSUpdate			update;
	private final AtomicBoolean		ldsDefect		= new AtomicBoolean();
	private final AtomicInteger		ldsExecutions	= new AtomicInteger();

	private int						port;
	private ServerSocket			serverSocket;

	public SingleLineProtocolServer(ServerDatabase database, String bindHost, int port, DMSUpdate update)
	{
		this.database = database;
		this.bindHost = bindHost;
		this.update = update;
		this.port = port;
	}

	public synchronized void start() throws IOException
	{
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		try
		{
			server.bind(new InetSocketAddress(bindHost, port));
		}
		catch (IOException e)
		{
			server.close();
			throw e;
		}
		port = server.getLocalPort();
		serverSocket = server;
		Thread acceptor = new Thread(() -> acceptConnections(server), "slp-server-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop()
	{
		if (serverSocket == null)
			return;
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			LOG.debug("Fehler beim Schließen des SLP-Sockets: " + e);
		}
		serverSocket = null;
	}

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
				Thread handler = new Thread(() -> handle(socket), "slp-" + socket.getRemoteSocketAddress());
				handler.setDaemon(true);
				handler.start();
			}
			catch (IOException e)
			{
				if (!server.isClosed())
					LOG.warn("Fehler beim Annehmen einer SLP-Verbindung: " + e);
			}
		}
	}

	private void handle(Socket socket)
	{
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1)))
		{
			reply(out, "+OK DMSServer Single-Line-Protocol bereit");
			String user = null;
			String authenticated = null;
			boolean slp = false;
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.equalsIgnoreCase("quit"))
				{
					reply(out, "+OK Auf Wiedersehen");
					return;
				}
				if (slp)
				{
					reply(out, executeTarget(line, authenticated, socket, in, out));
					continue;
				}
				String[] command = line.split(" ", 2);
				String argument = command.length > 1 ? command[1].trim() : "";
				switch (command[0].toLowerCase())
				{
					case "auth":
						reply(out, "+OK Benutzer und Passwort angeben");
						break;
					case "user":
						// Auf "user" wird nicht geantwortet
						user = argument;
						authenticated = null;
						break;
					case "pass":
						authenticated = authenticate(user, argument) ? user : null;
						reply(out, authenticated != null ? "+OK Angemeldet als " + user : "-ERR Anmeldung fehlgeschlagen");
						break;
					case "slp":
						slp = true;
						reply(out, "+OK Single-Line-Protocol aktiv");
						break;
					default:
						reply(out, "-ERR Unbekanntes Kommando: " + command[0]);
				}
			}
		}
		catch (IOException e)
		{
			LOG.debug("SLP-Verbindung beendet: " + e);
		}
	}

	/**
	 * @param user	"KUERZEL#FIRMA" oder "KUERZEL#F" (Fibu)
	 */
	private boolean authenticate(String user, String password)
	{
		if (user == null || !user.contains("#"))
			return false;
		String kuerzel = user.substring(0, user.indexOf('#'));
		String company = user.substring(user.indexOf('#') + 1);
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT password, admin FROM users WHERE kuerzel = ?"))
		{
			statement.setString(1, kuerzel);
			try (ResultSet rs = statement.executeQuery())
			{
				if (!rs.next() || !DMSServer.passwordMatches(rs.getString(1), password))
					return false;
				if (company.equals("F"))
					return true;
				if (!company.matches("\\d+"))
					return false;
				int companyCode = Integer.parseInt(company);
				return ServerDatabase.findEmployee(connection, kuerzel, companyCode) != null
						|| (rs.getBoolean(2) && ServerDatabase.companyExists(connection, companyCode));
			}
		}
		catch (SQLException e)
		{
			LOG.error("Datenbankfehler bei der SLP-Anmeldung", e);
			return false;
		}
	}

	private String executeTarget(String line, String authenticated, Socket socket, BufferedReader in, BufferedWriter out) throws IOException
	{
		String[] parts = line.split(" ", 2);
		String target = parts[0];
		String message = parts.length > 1 ? parts[1].trim() : "";
		switch (target.toUpperCase())
		{
			case "ECHO":
				return "+OK " + message;
			case "WHOAMI":
				return authenticated != null ? "+OK " + authenticated : "-ERR Nicht angemeldet";
			case "FORD::LDS":
				if (authenticated == null)
					return "-ERR Nicht angemeldet";
				switch (message)
				{
					case "execute":
						if (ldsDefect.get())
							return "-ERR LDS-Kommunikation gestört (Defect-Modus)";
						return "+OK LDS-Kommunikation " + ldsExecutions.incrementAndGet() + " ausgeführt";
					case "defect --enable":
						return ldsDefect.getAndSet(true) ? "-WARN Defect-Modus war bereits aktiv" : "+OK Defect-Modus aktiviert";
					case "defect --disable":
						return ldsDefect.getAndSet(false) ? "+OK Defect-Modus deaktiviert" : "-WARN Defect-Modus war nicht aktiv";
					default:
						return "-ERR Unbekannter LDS-Befehl: " + message;
				}
			case "UPDATE":
				return update.execute(message, authenticated, socket, in, out);
			default:
				return "-ERR Unbekanntes Ziel: " + target;
		}
	}

	private static void reply(BufferedWriter out, String line) throws IOException
	{
		out.write(line);
		out.write("\r\n");
		out.flush();
	}
}
