// stands in for the COBOL runtime (isCOBOL iscrun / ACUCobol wrun32) that runs the dealer's DMS programs
package de.bravania.stub.cobol;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spielt ein DMS-Programm: führt das Skript &lt;dmsBase&gt;/scripts/&lt;PROGRAMM&gt;.script (oder
 * DMSCOBOL_SCRIPT) gegen den Controller-Socket des Clients aus (Port DMSCLIENT_PORT). Ohne Skript
 * läuft das Programm, bis es beendet wird.
 */
public class CobolRuntime
{
	/** Optionen von iscrun/wrun32, denen ein Wert folgt */
	private static final Set<String>	OPTIONS_WITH_VALUE	= Set.of("-c", "-e", "-le");
	private static final Pattern		VARIABLE			= Pattern.compile("\\$\\{(\\w+)\\}");
	private static final int			GOODBYE_TIMEOUT		= 5000;

	private final int					port;
	private final Map<String, String>	variables			= new HashMap<>();
	private final Map<String, Connection>	connections		= new HashMap<>();
	private String						lastReply			= "";

	public CobolRuntime(int port, String sessionId, String threadId)
	{
		this.port = port;
		variables.put("SID", sessionId);
		variables.put("TID", threadId);
		variables.put("PORT", Integer.toString(port));
	}

	/**
	 * A COBOL runtime would load and run the named program. This stub only takes the program name
	 * from the arguments and replays a script, so the program's own code never runs.
	 */
	public static void main(String[] args) throws Exception
	{
		String program = findProgram(args);
		if (program == null)
		{
			System.err.println("Kein Programm angegeben");
			System.exit(1);
		}
		String scriptName = System.getenv("DMSCOBOL_SCRIPT");
		File script = scriptName != null ? new File(scriptName) : new File("scripts", program + ".script");
		System.out.println("Programm " + program + " gestartet, Skript " + script.getAbsolutePath());
		if (!script.isFile())
		{
			System.out.println("Kein Skript, das Programm läuft bis zum Beenden");
			// Without a script the main thread joins itself and waits forever. The process never
			// ends on its own; it runs until something kills it.
			Thread.currentThread().join();
		}
		String port = System.getenv("DMSCLIENT_PORT");
		if (port == null)
		{
			System.err.println("DMSCLIENT_PORT ist nicht gesetzt");
			System.exit(1);
		}
		CobolRuntime runtime = new CobolRuntime(Integer.parseInt(port), System.getenv("DMSCLIENT_SESSIONID"), System.getenv("DMSCLIENT_THREAD_ID"));
		// The exit code comes from the script, not from a program: 0 when the script ends, the
		// number given by EXIT, 2 for a failed EXPECT or LET or an unknown command, and 1 on an
		// I/O error.
		System.exit(runtime.run(Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)));
	}

	/** Das Programm ist das erste Argument, das weder Option noch Wert einer Option ist. */
	static String findProgram(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (!args[i].startsWith("-"))
			{
				return args[i];
			}
			if (OPTIONS_WITH_VALUE.contains(args[i]))
			{
				i++;
			}
		}
		return null;
	}

	/**
	 * Führt die Skriptzeilen aus.
	 * 
	 * @return der Exitcode des Programms
	 */
	public int run(List<String> lines)
	{
		try
		{
			for (String rawLine : lines)
			{
				// trailing spaces stay: "OP <handle> 2 1 00 " ends in a space when the key is empty
				String line = rawLine.stripLeading();
				if (line.isBlank() || line.startsWith("#"))
				{
					continue;
				}
				String[] parts = line.split(" ", 2);
				String command = parts[0];
				String rest = parts.length > 1 ? substitute(parts[1]) : "";
				switch (command)
				{
					case "SEND":
						sendOnce(rest);
						break;
					case "OPEN":
					{
						String[] nameAndLine = rest.split(" ", 2);
						Connection connection = new Connection(port);
						connections.put(nameAndLine[0], connection);
						connection.send(nameAndLine[1]);
						break;
					}
					case "ON":
					{
						String[] nameAndLine = rest.split(" ", 2);
						Connection connection = connections.get(nameAndLine[0]);
						if (connection == null)
						{
							System.err.println("Unbekannte Verbindung: " + nameAndLine[0]);
							return 2;
						}
						connection.send(nameAndLine[1]);
						if ("QUIT".equals(nameAndLine[1]) || "CLOSE".equals(nameAndLine[1]))
						{
							connection.readRemaining(false);
						}
						break;
					}
					case "CLOSE":
						connections.remove(rest).socket.close();
						break;
					case "EXPECT":
						if (!lastReply.matches(rest))
						{
							System.err.println("Erwartet '" + rest + "', erhalten '" + lastReply + "'");
							return 2;
						}
						break;
					case "LET":
					{
						String[] nameAndRegex = rest.split(" ", 2);
						Matcher m = Pattern.compile(nameAndRegex[1]).matcher(lastReply);
						if (!m.matches() || m.groupCount() < 1)
						{
							System.err.println("'" + lastReply + "' passt nicht zu '" + nameAndRegex[1] + "'");
							return 2;
						}
						variables.put(nameAndRegex[0], m.group(1));
						break;
					}
					case "SLEEP":
						Thread.sleep(Long.parseLong(rest.trim()));
						break;
					case "EXIT":
						return Integer.parseInt(rest.trim());
					default:
						System.err.println("Unbekannter Skriptbefehl: " + line);
						return 2;
				}
			}
			return 0;
		}
		catch (IOException | InterruptedException e)
		{
			System.err.println("Fehler: " + e);
			return 1;
		}
		finally
		{
			for (Connection connection : connections.values())
			{
				try
				{
					connection.socket.close();
				}
				catch (IOException e)
				{
					// egal
				}
			}
		}
	}

	private String substitute(String text)
	{
		Matcher m = VARIABLE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find())
		{
			String value = variables.get(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(result);
		return result.toString();
	}

	/** Eine Verbindung je Befehl: Begrüßung, Befehl, Antwort, danach bis zum Ende lesen (+GOODBYE). */
	private void sendOnce(String line) throws IOException
	{
		Connection connection = new Connection(port);
		try
		{
			connection.send(line);
			connection.socket.shutdownOutput();
			connection.readRemaining(true);
		}
		finally
		{
			connection.socket.close();
		}
	}

	/** Eine Verbindung zum Controller-Socket; der Konstruktor liest die Begrüßung. */
	private class Connection
	{
		private final Socket			socket;
		private final BufferedReader	in;
		private final Writer			out;

		Connection(int port) throws IOException
		{
			socket = new Socket("127.0.0.1", port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
			System.out.println("< " + in.readLine());
		}

		void send(String line) throws IOException
		{
			out.write(line + "\r\n");
			out.flush();
			System.out.println("> " + line);
			lastReply = in.readLine();
			if (lastReply == null)
			{
				throw new IOException("Verbindung ohne Antwort beendet");
			}
			System.out.println("< " + lastReply);
		}

		/** Liest die Zeilen nach der Antwort (z.B. +GOODBYE), bis der Client schließt oder nichts mehr kommt. */
		void readRemaining(boolean untilEnd) throws IOException
		{
			socket.setSoTimeout(GOODBYE_TIMEOUT);
			try
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					System.out.println("< " + line);
					if (!untilEnd)
					{
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// es kommt nichts mehr
			}
			socket.setSoTimeout(0);
		}
	}
}
