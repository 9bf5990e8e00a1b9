/*
 * Fetches the vehicle list from the server with one generic request and writes it, without a
 * header line, as a semicolon-separated file. startImport builds every line in memory before it
 * touches the file, so a server or JSON failure leaves any existing file as it was. Every failure
 * reaches the caller as a JassyException that keeps the underlying cause.
 */
package de.bravania.client.dms.tools.jassy;

import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Importiert die Fahrzeuge, die der Jassy-Fahrzeugbestand des Händlers enthält, über den DMSServer (Ziel "Jassy", Methode
 * "getFahrzeuge") in die Datei &lt;Praefix&gt;.csv im tmp-Verzeichnis des DMS: eine Zeile je Fahrzeug, die Felder durch ";" getrennt.
 */
public class JassyFahrzeugimporter
{
	/** Die Felder einer Zeile in ihrer Reihenfolge */
	private static final String[]	FELDER	= { "fahrgestellnummer", "hersteller", "modell", "erstzulassung", "kilometerstand" };

	private LoginSession loginSession;

	private ServerEngine serverEngine;

	private DMSEnvironment dmsEnvironment;

	/** Praefix der zu importierenden Dateien */
	private String filenamePrefix;

	/**
	 * Creates a new instance on each call; nothing is cached or shared between calls.
	 */
	public static JassyFahrzeugimporter getInstance(LoginSession loginSession, ServerEngine serverEngine, DMSEnvironment dmsEnvironment, String filenamePrefix)
	{
		return new JassyFahrzeugimporter(loginSession, serverEngine, dmsEnvironment, filenamePrefix);
	}

	private JassyFahrzeugimporter(LoginSession loginSession, ServerEngine serverEngine, DMSEnvironment dmsEnvironment, String filenamePrefix)
	{
		this.loginSession = loginSession;
		this.serverEngine = serverEngine;
		this.dmsEnvironment = dmsEnvironment;
		this.filenamePrefix = filenamePrefix;
	}

	/** Startet den Import */
	public void startImport() throws JassyException
	{
		List<String> zeilen = new ArrayList<>();
		try
		{
			// A response without a fahrzeuge array makes getJSONArray throw a JSONException, which
			// is caught below; an empty array produces an empty file.
			JSONArray fahrzeuge = serverEngine.getGenericService().sendMessageWithReturn(loginSession, new GenericRequest("Jassy", "getFahrzeuge")).getResponse()
					.getJSONArray("fahrzeuge");
			for (int i = 0; i < fahrzeuge.length(); i++)
			{
				JSONObject fahrzeug = fahrzeuge.getJSONObject(i);
				List<String> werte = new ArrayList<>();
				for (String feld : FELDER)
				{
					// Fields are read in FELDER order. A missing key throws a JSONException and
					// aborts the whole import. A number such as 12000 is written as "12000", and a
					// JSON null is written as the text "null".
					werte.add(String.valueOf(fahrzeug.get(feld)));
				}
				zeilen.add(String.join(";", werte));
			}
		}
		catch (GenericException | ServiceException | JSONException e)
		{
			throw new JassyException("Die Jassy-Fahrzeuge konnten nicht abgerufen werden: " + e.getLocalizedMessage(), e);
		}
		File file = new File(dmsEnvironment.getTmpPath(), filenamePrefix + ".csv");
		try
		{
			// Every line, including the last, ends with the platform line separator, and
			// Files.write creates or truncates the file. When encoding to ISO-8859-1, characters
			// it cannot represent are replaced with '?'.
			Files.write(file.toPath(), zeilen.stream().map(zeile -> zeile + System.lineSeparator()).collect(Collectors.joining()).getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (IOException e)
		{
			throw new JassyException("Die Datei " + file + " konnte nicht geschrieben werden: " + e.getLocalizedMessage(), e);
		}
	}
}
