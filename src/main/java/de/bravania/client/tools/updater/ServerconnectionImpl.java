package de.bravania.client.tools.updater;

import de.bravania.client.beans.user.KFZUser;
import de.bravania.client.beans.user.User;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Socket-Verbindung zum DMSServer. Der Konstruktor baut die Verbindung auf und scheitert mit
 * einer Exception, wenn der Server nicht erreichbar ist.
 * <p>
 * Die Verbindung spricht das Single-Line-Protocol des Servers wie
 * ServerEngine.sendSingleLineProtocolMessage, mit dem Ziel "UPDATE": "pending" liefert die
 * Version des anstehenden Updates, "start" startet es; der Server meldet jeden Schritt mit einer
 * Zeile "* Text" und endet mit "+OK" oder "-ERR". "abort" bricht ein laufendes Update ab.
 */
public class ServerconnectionImpl implements ServerConnection
{
	private static final String	NL	= "\r\n";

	private final Socket			socket;
	private final UIUpdater			uiUpdater;
	private final BufferedReader	in;
	private final BufferedWriter	out;
	private volatile boolean		updateRunning;

	public ServerconnectionImpl(String host, int port, UIUpdater uiUpdater) throws UnknownHostException, IOException
	{
		this.uiUpdater = uiUpdater;
		this.socket = new Socket(host, port);
		try
		{
			this.socket.setSoTimeout(5000); // Wir warten maximal 5s auf Antwort
			this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "ISO8859-1"));
			this.out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), "ISO8859-1"));
			// Prüfen ob wir den Begrüßungstext vom Server kriegen, ansonsten ist die Verbindung falsch
			readOK();
		}
		catch (IOException e)
		{
			this.socket.close();
			throw e;
		}
	}

	@Override
	public boolean isConnected()
	{
		return this.socket.isConnected() && !this.socket.isClosed();
	}

	@Override
	public void closeConnection() throws IOException
	{
		try
		{
			if (this.updateRunning)
				write("UPDATE abort");
			write("quit");
		}
		finally
		{
			this.socket.close();
		}
	}

	@Override
	public void login(User user) throws IOException
	{
		write("auth");
		readOK();
		// 'user <KUERZEL>#<FIRMENNR>' bzw. '#F' für die Fibu, darauf folgt ohne Antwort 'pass <PASSWORT>'
		write("user " + user.getKuerzel() + "#" + (user instanceof KFZUser ? "" + ((KFZUser) user).getFirma().getCompanyCode() : "F"));
		write("pass " + user.getPassword());
		readOK();
		write("slp");
		readOK();
	}

	@Override
	public String getPendingUpdate() throws IOException
	{
		write("UPDATE pending");
		String version = readOK().substring(3).trim();
		return version.isEmpty() ? null : version;
	}

	@Override
	public boolean runUpdate() throws IOException
	{
		write("UPDATE start");
		// Das Update kann lange dauern
		this.socket.setSoTimeout(0);
		this.updateRunning = true;
		try
		{
			String line;
			while ((line = this.in.readLine()) != null)
			{
				if (line.startsWith("* "))
				{
					this.uiUpdater.printlog(line.substring(2));
				}
				else
				{
					this.uiUpdater.printlog(line.replaceFirst("^[+-](OK|ERR) ?", ""));
					return line.startsWith("+OK");
				}
			}
			throw new IOException("Der Server hat die Verbindung beendet");
		}
		finally
		{
			this.updateRunning = false;
		}
	}

	private void write(String line) throws IOException
	{
		this.out.write(line);
		this.out.write(NL);
		this.out.flush();
	}

	/**
	 * @return	Die Antwort des Servers, wenn sie mit +OK beginnt
	 */
	private String readOK() throws IOException
	{
		String response = this.in.readLine();
		if (response == null || !response.startsWith("+OK"))
			throw new IOException("Der Server meldete einen Fehler: " + response);
		return response;
	}
}
