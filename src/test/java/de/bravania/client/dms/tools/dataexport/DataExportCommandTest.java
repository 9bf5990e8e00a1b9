/*
 * Drives the DATAEXPORT command over the controller socket of a client running an Administrator
 * program. A session is created, pointed at a CSV file, given headers and rows, and closed. Each
 * command goes through send, which puts DATAEXPORT and the program's session id in front and
 * returns the one-line reply. The file exists only after close, and closing ends the export
 * session, so a second close reports it as unknown. Cancelling through prepareInternalAboard makes
 * the next call answer with a warning and leaves no file.
 */
package de.bravania.client.dms.tools.dataexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DATAEXPORT am Controller-Socket eines Test-Clients mit laufendem DMS-Programm. Gestartet wird über
 * ExportContext.startSave, damit kein Dateidialog und keine Fortschrittsanzeige nötig ist.
 */
class DataExportCommandTest
{
	@TempDir
	static Path				dir;

	static DMSServer		server;
	static Client			client;
	static String			sessionId;

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_dataexport");
		client = StandInServerClient.startSessionClient(server, dir, null);
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void headersAndRowsAreWrittenAsCsvOnClose() throws Exception
	{
		Path csv = dir.resolve("export.csv");
		String session = " --session " + startSession(csv);
		// The empty data format is passed as a quoted empty argument, so the option still has a
		// value.
		assertEquals("+OK", send("appendHeader" + session + " --name Kunde --dataFormat \"\" --visualExcelFormat @"));
		assertEquals("+OK", send("appendHeader" + session + " --name Betrag --dataFormat 0.00 --visualExcelFormat 0,00 --dataType 2"));
		assertEquals("+OK", send("startData" + session));
		// appendDataset adds several values to the current row in one call, while appendData below
		// adds one value at a time after createNewRow.
		assertEquals("+OK", send("appendDataset" + session + " --value \"Müller; Söhne\" --value 12,50"));
		assertEquals("+OK", send("createNewRow" + session));
		// The value's inner quotes are doubled inside the command argument. The per-value type and
		// formats given here do not change the CSV text.
		assertEquals("+OK", send("appendData" + session + " --value \"Er sagt \"\"Hallo\"\"\" --dataType 1 --dataFormat x --visualExcelFormat y"));
		assertEquals("+OK", send("appendData" + session + " --value 3"));
		assertEquals("+OK", send("close" + session));
		// Expected file: ';' as separator, CRLF line ends, ISO-8859-1 so umlauts take one byte
		// each. Values containing ';' or '"' are enclosed in quotes, with inner quotes doubled.
		// Numbers keep the text they were sent with, e.g. 12,50.
		assertEquals("Kunde;Betrag\r\n\"Müller; Söhne\";12,50\r\n\"Er sagt \"\"Hallo\"\"\";3\r\n", Files.readString(csv, StandardCharsets.ISO_8859_1));
		assertTrue(send("close" + session).startsWith("-ERR Die angegebene Session konnte nicht gefunden werden"));
	}

	@Test
	void cancelByUserAnswersTheNextCallWithWarnAndUnknownSessionsAreErrors() throws Exception
	{
		Path csv = dir.resolve("abgebrochen.csv");
		int id = startSession(csv);
		assertEquals("+OK", send("startData --session " + id));
		// Marks the export as cancelled as if the user had done it, without a progress dialog.
		ExportContext.getDataExportContext(id).prepareInternalAboard();
		// The warning comes on the call after the cancel, and the session's file is never written.
		assertEquals("-WARN Der Vorgang wurde vom Benutzer abgebrochen", send("appendData --session " + id + " --value a"));
		assertFalse(Files.exists(csv));
		// An unknown export session id is echoed in parentheses, while an unknown program session
		// id is refused before the command is read.
		assertEquals("-ERR Die angegebene Session konnte nicht gefunden werden (99999)", send("createNewRow --session 99999"));
		assertEquals("-ERR No such session", sendLine("DATAEXPORT unbekannt createNewSession"));
	}

	/** createNewSession über den Socket, dann Start in die angegebene Datei */
	private static int startSession(Path csv) throws Exception
	{
		// The reply has the form "+OK <id>", and substring(4) drops the "+OK " prefix.
		String reply = send("createNewSession");
		assertTrue(reply.matches("\\+OK \\d+"), reply);
		int id = Integer.parseInt(reply.substring(4));
		ExportContext.getDataExportContext(id).startSave(csv.toFile(), ExportFormat.CSV, 2);
		return id;
	}

	private static String send(String command) throws Exception
	{
		return sendLine("DATAEXPORT " + sessionId + " " + command);
	}

	private static String sendLine(String line) throws Exception
	{
		return StandInServerClient.send(client, line);
	}
}
