// Stands in for the maker's DMS server: the update of a DMS installation that the client's updater starts over the single line protocol (target UPDATE).
package de.bravania.stub.dmsserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Spielt das Update auf die Version {@value DMSServer#KEY_UPDATE_VERSION} in das DMS-Verzeichnis {@value DMSServer#KEY_UPDATE_DMS_BASE}
 * ein: version.dat erhält die neue Version, changelog.dat einen Eintrag zu ihr. Ziel UPDATE im Single-Line-Protocol (angemeldet):
 * "UPDATE pending" → "+OK VERSION", oder "+OK", wenn version.dat die Version schon enthält; "UPDATE start" (nur Administratoren) → je
 * Schritt eine Zeile "* Text", am Ende "+OK Text" oder "-ERR Text". Zwischen zwei Schritten wartet es eine halbe Sekunde; eine Zeile
 * des Clients in dieser Zeit ("UPDATE abort") oder das Ende der Verbindung bricht das Update ab. Ein gescheitertes oder abgebrochenes
 * Update stellt beide Dateien wieder her.
 */
public class DMSUpdate
{
	private static final long		STEP_PAUSE_MILLIS	= 500;

	private final ServerDatabase	database;
	private final String			dmsBasePath;
	private final String			version;

	/**
	 * @param dmsBasePath	null: kein DMS-Verzeichnis eingestellt
	 */
	public DMSUpdate(ServerDatabase database, String dmsBasePath, String version)
	{
		this.database = database;
		this.dmsBasePath = dmsBasePath;
		this.version = version;
	}

	/**
	 * @param authenticated	"KUERZEL#FIRMA" des angemeldeten Benutzers oder null
	 * @return	Die letzte Antwortzeile
	 */
	String execute(String message, String authenticated, Socket socket, BufferedReader in, BufferedWriter out) throws IOException
	{
		if (authenticated == null)
			return "-ERR Nicht angemeldet";
		if (dmsBasePath == null)
			return "-ERR Kein DMS-Verzeichnis für Updates eingestellt";
		Path base = Path.of(dmsBasePath);
		switch (message)
		{
			case "pending":
				Path versionFile = base.resolve("version.dat");
				boolean installed = Files.isRegularFile(versionFile) && Files.readString(versionFile).trim().equals(version);
				return installed ? "+OK" : "+OK " + version;
			case "start":
				if (!isAdmin(authenticated.substring(0, authenticated.indexOf('#'))))
					return "-ERR Nur ein Administrator darf das Update starten";
				return update(base, authenticated, socket, in, out);
			default:
				return "-ERR Unbekannter Update-Befehl: " + message;
		}
	}

	private boolean isAdmin(String kuerzel)
	{
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT admin FROM users WHERE kuerzel = ?"))
		{
			statement.setString(1, kuerzel);
			try (ResultSet rs = statement.executeQuery())
			{
				return rs.next() && rs.getBoolean(1);
			}
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	private synchronized String update(Path base, String authenticated, Socket socket, BufferedReader in, BufferedWriter out)
	{
		Path versionFile = base.resolve("version.dat");
		Path changelogFile = base.resolve("changelog.dat");
		byte[] oldVersion = null;
		byte[] oldChangelog = null;
		boolean written = false;
		try
		{
			step("Prüfe das DMS-Verzeichnis " + base.toAbsolutePath(), socket, in, out);
			if (!Files.isDirectory(base))
				throw new IOException("Das DMS-Verzeichnis fehlt");
			oldVersion = Files.isRegularFile(versionFile) ? Files.readAllBytes(versionFile) : null;
			oldChangelog = Files.readAllBytes(changelogFile);

			step("Lese changelog.dat", socket, in, out);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document changelogs = factory.newDocumentBuilder().parse(changelogFile.toFile());

			step("Schreibe version.dat: " + version, socket, in, out);
			written = true;
			Files.writeString(versionFile, version + "\n");

			step("Ergänze changelog.dat um die Version " + version, socket, in, out);
			Element root = changelogs.getDocumentElement();
			NodeList entries = root.getElementsByTagNameNS(root.getNamespaceURI(), "changelog");
			long id = 0;
			for (int i = 0; i < entries.getLength(); i++)
				id = Math.max(id, Long.parseLong(((Element) entries.item(i)).getAttribute("id")));
			Element changelog = changelogs.createElementNS(root.getNamespaceURI(), "changelog");
			changelog.setAttribute("id", Long.toString(id + 1));
			changelog.setAttribute("version", version);
			changelog.setAttribute("date", LocalDate.now().toString());
			Element entry = changelogs.createElementNS(root.getNamespaceURI(), "entry");
			entry.setTextContent("Update auf die Version " + version + ", eingespielt von " + authenticated);
			changelog.appendChild(entry);
			root.appendChild(changelog);
			root.appendChild(changelogs.createTextNode("\n"));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(changelogs), new StreamResult(changelogFile.toFile()));
			return "+OK Update auf die Version " + version + " abgeschlossen";
		}
		catch (Exception e)
		{
			if (written)
			{
				try
				{
					Files.write(changelogFile, oldChangelog);
					if (oldVersion != null)
						Files.write(versionFile, oldVersion);
					else
						Files.deleteIfExists(versionFile);
				}
				catch (IOException e1)
				{
					return "-ERR Update gescheitert (" + e.getMessage() + "), die Dateien konnten nicht wiederhergestellt werden: " + e1.getMessage();
				}
			}
			return "-ERR Update gescheitert: " + e.getMessage();
		}
	}

	/**
	 * Meldet den Schritt und wartet danach auf einen Abbruch.
	 *
	 * @throws IOException	Der Client hat abgebrochen oder die Verbindung beendet
	 */
	private static void step(String text, Socket socket, BufferedReader in, BufferedWriter out) throws IOException
	{
		out.write("* " + text + "\r\n");
		out.flush();
		socket.setSoTimeout((int) STEP_PAUSE_MILLIS);
		try
		{
			String line = in.readLine();
			throw new IOException(line == null ? "Die Verbindung wurde beendet" : "Abbruch durch den Client (" + line + ")");
		}
		catch (SocketTimeoutException e)
		{
			// kein Abbruch
		}
		finally
		{
			socket.setSoTimeout(0);
		}
	}
}
