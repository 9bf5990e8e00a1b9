// Stands in for the maker's DMS server: its command console (list clients, send generic and JSON-RPC requests to a client, run a progress job on it, send a chat message in a user's name).
package de.bravania.stub.dmsserver;

import com.google.protobuf.InvalidProtocolBufferException;

import de.bravania.shared.dto.EmployeeDto;
import de.dmsserver.api.comm.endpoint.Connection;
import de.dmsserver.api.comm.endpoint.ConnectionSession;
import de.dmsserver.api.comm.endpoint.RemoteException;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liest Kommandos zeilenweise: list, generic &lt;Client|all&gt; &lt;Ziel&gt; &lt;Methode&gt; [JSON-Parameter], jsonrpc &lt;Client&gt;
 * &lt;Schnittstelle&gt;.&lt;Methode&gt; [JSON-Parameter], progress &lt;Client&gt; &lt;Titel&gt; &lt;Schritte&gt; [cancellable] [hwnd=0x…], mails,
 * message &lt;Absender&gt; &lt;Empfänger&gt; &lt;Text&gt;, help, quit. Clients werden über ihre Nummer aus "list" angesprochen.
 */
public class ServerConsole
{
	private final DMSServer			server;
	private final BufferedReader	in;
	private final PrintStream		out;

	public ServerConsole(DMSServer server, InputStream in, PrintStream out)
	{
		this.server = server;
		this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		this.out = out;
	}

	/**
	 * @return	True nach "quit", false am Ende der Eingabe
	 */
	public boolean run() throws IOException
	{
		String line;
		while ((line = in.readLine()) != null)
		{
			String[] command = line.trim().split("\\s+", 2);
			String arguments = command.length > 1 ? command[1] : "";
			try
			{
				switch (command[0])
				{
					case "":
						break;
					case "help":
						printHelp();
						break;
					case "list":
						list();
						break;
					case "generic":
						generic(arguments);
						break;
					case "jsonrpc":
						jsonRpc(arguments);
						break;
					case "progress":
						progress(arguments);
						break;
					case "mails":
						mails();
						break;
					case "message":
						message(arguments);
						break;
					case "quit":
						return true;
					default:
						out.println("Unbekanntes Kommando: " + command[0] + " ('help' zeigt die Kommandos)");
				}
			}
			catch (IllegalArgumentException | JSONException e)
			{
				out.println("Fehler: " + e.getMessage());
			}
			catch (InterruptedException e)
			{
				out.println("Abgebrochen");
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	private void printHelp()
	{
		out.println("list                                                  verbundene Clients mit Nummer");
		out.println("generic <Nummer|all> <Ziel> <Methode> [JSON]          GenericRequest an den Client (GenericService #1), mit seiner ersten LoginSession");
		out.println("jsonrpc <Nummer> <Schnittstelle>.<Methode> [JSON]     JSON-RPC-Aufruf an den Client (GenericService #2)");
		out.println("progress <Nummer> <Titel> <Schritte> [cancellable] [hwnd=0x…]");
		out.println("                                                      Auftrag mit Fortschrittsanzeige beim Client, ein Schritt je Sekunde");
		out.println("mails                                                 die letzten 10 abgelegten Mails");
		out.println("message <Absender> <Empfänger> <Text>                 Chatnachricht im Namen eines Benutzers (Kürzel) an einen anderen");
		out.println("help                                                  diese Hilfe");
		out.println("quit                                                  Server beenden");
	}

	private void list()
	{
		List<ConnectionSession> sessions = server.getConnectionSessions();
		if (sessions.isEmpty())
			out.println("Keine Clients verbunden");
		for (int i = 0; i < sessions.size(); i++)
		{
			ConnectionSession session = sessions.get(i);
			String uuid = server.getClientUuid(session);
			out.println("[" + i + "] " + (session instanceof Connection connection ? connection.getRemoteSocketAddress() + " " : "")
					+ (uuid != null ? uuid : "(ohne connect)"));
		}
	}

	/**
	 * Hat der Client eine angemeldete LoginSession, geht die erste mit der Anfrage.
	 */
	private void generic(String arguments) throws InterruptedException
	{
		String[] parts = arguments.trim().split("\\s+", 4);
		if (parts.length < 3)
			throw new IllegalArgumentException("generic <Nummer|all> <Ziel> <Methode> [JSON]");
		GenericRequest request = GenericRequest.build(parts[1], parts[2], new JSONObject(parts.length > 3 ? parts[3] : "{}"));
		List<ConnectionSession> sessions = server.getConnectionSessions();
		List<Integer> indexes = new ArrayList<>();
		if (parts[0].equals("all"))
		{
			for (int i = 0; i < sessions.size(); i++)
				indexes.add(i);
		}
		else
		{
			indexes.add(index(parts[0], sessions));
		}
		for (int i : indexes)
		{
			out.print("[" + i + "] ");
			try
			{
				GenericResponse response = GenericResponse.parseFrom(
						server.sendGeneric(sessions.get(i), firstLoginSessionId(server.getClientUuid(sessions.get(i))), request));
				out.println(response.toJSON().toString(2));
			}
			catch (GenericException e)
			{
				out.println("Fehler " + e.getErrorCode().getErrorCode() + ": " + e.getMessage());
			}
			catch (RemoteException | InvalidProtocolBufferException | SQLException e)
			{
				printFault(e);
			}
		}
	}

	/**
	 * Hat der Client eine angemeldete LoginSession, geht die erste als Kontext "login-session-id" mit.
	 */
	private void jsonRpc(String arguments) throws InterruptedException
	{
		String[] parts = arguments.trim().split("\\s+", 3);
		if (parts.length < 2)
			throw new IllegalArgumentException("jsonrpc <Nummer> <Schnittstelle>.<Methode> [JSON]");
		List<ConnectionSession> sessions = server.getConnectionSessions();
		ConnectionSession session = sessions.get(index(parts[0], sessions));
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("id", UUID.randomUUID().toString());
		request.put("method", parts[1]);
		request.put("params", parts.length > 2 ? new JSONObject(parts[2]) : JSONObject.NULL);
		JSONObject context = new JSONObject();
		try
		{
			Integer loginSessionId = firstLoginSessionId(server.getClientUuid(session));
			if (loginSessionId != null)
				context.put("login-session-id", loginSessionId.toString());
		}
		catch (SQLException e)
		{
			out.println("Fehler: " + e.getMessage());
			return;
		}
		request.put("ctx", context);
		try
		{
			String response = server.sendJsonRpc(session, request.toString());
			out.println(response != null ? new JSONObject(response).toString(2) : "(keine Antwort)");
		}
		catch (RemoteException e)
		{
			printFault(e);
		}
	}

	/**
	 * Startet einen {@link ProgressJob} auf einem eigenen Thread. Hat der Client eine angemeldete LoginSession, geht die erste als
	 * Kontext mit.
	 */
	private void progress(String arguments)
	{
		String[] parts = arguments.trim().split("\\s+");
		int last = parts.length - 1;
		String windowHandle = null;
		if (parts[last].startsWith("hwnd="))
			windowHandle = parts[last--].substring(5);
		boolean cancellable = parts[last].equals("cancellable");
		if (cancellable)
			last--;
		if (last < 2)
			throw new IllegalArgumentException("progress <Nummer> <Titel> <Schritte> [cancellable] [hwnd=0x…]");
		int steps = Integer.parseInt(parts[last]);
		List<ConnectionSession> sessions = server.getConnectionSessions();
		ConnectionSession session = sessions.get(index(parts[0], sessions));
		Integer loginSessionId;
		try
		{
			loginSessionId = firstLoginSessionId(server.getClientUuid(session));
		}
		catch (SQLException e)
		{
			out.println("Fehler: " + e.getMessage());
			return;
		}
		ProgressJob job = new ProgressJob(server, session, loginSessionId, windowHandle, String.join(" ", Arrays.copyOfRange(parts, 1, last)), steps,
				cancellable, 1000);
		out.println("Fortschritt " + job.getProgressId() + " gestartet" + (loginSessionId != null ? " (LoginSession " + loginSessionId + ")" : ""));
		new Thread(() -> {
			try
			{
				out.println("Fortschritt " + job.getProgressId() + " beendet: " + job.execute());
			}
			catch (de.renvofen.jgeneric.RemoteException e)
			{
				out.println("Fortschritt " + job.getProgressId() + ": Fehler beim Client: " + e.getMessage());
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}, "progress-" + job.getProgressId()).start();
	}

	private void mails()
	{
		try (java.sql.Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT id, sent_at, mail_from, array_to_string(mail_to, ', '), subject, "
						+ "(SELECT count(*) FROM mail_attachments WHERE mail_id = mails.id) FROM mails ORDER BY id DESC LIMIT 10");
				ResultSet rs = statement.executeQuery())
		{
			while (rs.next())
				out.println("[" + rs.getLong(1) + "] " + rs.getTimestamp(2) + " " + rs.getString(3) + " -> " + rs.getString(4) + ": " + rs.getString(5) + " ("
						+ rs.getInt(6) + " Anhänge)");
		}
		catch (SQLException e)
		{
			out.println("Fehler: " + e.getMessage());
		}
	}

	private void message(String arguments)
	{
		String[] parts = arguments.trim().split("\\s+", 3);
		if (parts.length < 3)
			throw new IllegalArgumentException("message <Absender> <Empfänger> <Text>");
		try (java.sql.Connection connection = server.getDatabase().getConnection())
		{
			EmployeeDto sender = MessageRoute.employeeOfUser(connection, parts[0]);
			EmployeeDto receiver = MessageRoute.employeeOfUser(connection, parts[1]);
			if (sender == null || receiver == null)
				throw new IllegalArgumentException("Kein aktiver Mitarbeiter für " + (sender == null ? parts[0] : parts[1]));
			int clients = server.getMessageRoute().sendMessage(connection, sender, receiver.getId(), parts[2]);
			out.println("Nachricht an " + receiver.getFullName() + " geht an " + clients + " Client(s)");
		}
		catch (SQLException | GenericException e)
		{
			out.println("Fehler: " + e.getMessage());
		}
	}

	private Integer firstLoginSessionId(String clientUuid) throws SQLException
	{
		try (java.sql.Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT min(id) FROM login_sessions WHERE client_uuid = ? AND closed_at IS NULL"))
		{
			statement.setString(1, clientUuid);
			try (ResultSet rs = statement.executeQuery())
			{
				rs.next();
				return (Integer) rs.getObject(1);
			}
		}
	}

	private void printFault(Exception e)
	{
		if (e instanceof ServiceException serviceException)
			out.println("Fehler " + serviceException.getCode() + ": " + e.getMessage());
		else
			out.println("Fehler: " + e.getMessage());
	}

	private static int index(String text, List<ConnectionSession> sessions)
	{
		int index;
		try
		{
			index = Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Keine Client-Nummer: " + text);
		}
		if (index < 0 || index >= sessions.size())
			throw new IllegalArgumentException("Kein Client mit der Nummer " + index + " ('list' zeigt die Clients)");
		return index;
	}
}
