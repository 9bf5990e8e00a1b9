/*
 * Sends Word letter commands through a client's controller socket. A DMSServer and an
 * Administrator program are started once so the commands can name a running session id. Before
 * each test dms.base.path points at a new directory with an empty tmp folder, where the resulting
 * documents are looked up by name prefix and read back with POI. The tests cover placeholder
 * letters, serial letters fed line by line or through DATAEXPORT sessions, a template made of
 * merge fields, and a COM event nobody waits for.
 */
package de.bravania.client.dms.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.Client;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.nativetools.windows.AbstractComObject;
import de.bravania.client.server.ControllerPeer;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Word-Briefe und Serienbriefe über den Controller-Socket eines Test-Clients mit laufendem DMS-Programm. Word ist hier der
 * Ersatz aus stubs/word: er hält seine Dokumente und Drucke als .docx im tmp-Ordner unter dms.base.path.
 */
class WordLetterCommandTest
{
	@TempDir
	static Path		dir;

	static DMSServer	server;
	static Client		client;
	static String		sessionId;
	static Path			wordFolder;

	@BeforeAll
	static void startClient() throws Exception
	{
		// Without a display the whole class is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		server = StandInServerClient.startServer("dmsserver_test_wordletter");
		client = StandInServerClient.startSessionClient(server, dir, null);
		sessionId = StandInServerClient.startProgram(client, DMSApplication.Administrator).getSessionID().toString();
		writeSerialLetterTemplate(dir.resolve("vorlage.docx").toFile());
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@BeforeEach
	void newWordFolder() throws Exception
	{
		Path dmsBase = Files.createTempDirectory(dir, "dms");
		wordFolder = Files.createDirectory(dmsBase.resolve("tmp"));
		// A fresh folder per test keeps only() from seeing documents of earlier tests.
		System.setProperty("dms.base.path", dmsBase.toString());
	}

	@Test
	void wordWriteLetterSavesTheDocumentWithThePlaceholdersReplaced() throws Exception
	{
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(dir.resolve("brief.docx").toFile()))
		{
			XWPFParagraph paragraph = document.createParagraph();
			paragraph.createRun().setText("Sehr geehrter %ANREDE% ");
			paragraph.createRun().setText("%NAME%, Ihr Termin.");
			document.write(out);
		}
		// The quoted value "Max Mustermann" arrives as one argument with its space, giving "Sehr
		// geehrter Herr Max Mustermann, Ihr Termin.".
		assertEquals("+OK", send("WORDWRITELETTER " + sessionId + " --document brief.docx --saveAsPath brief-mustermann.docx"
				+ " --placeholder %ANREDE% Herr --placeholder %NAME% \"Max Mustermann\""));
		assertEquals("Sehr geehrter Herr Max Mustermann, Ihr Termin.\n", text(dir.resolve("brief-mustermann.docx").toFile()));
		assertEquals("-ERR Das angegebene Dokument existiert nicht oder ist nicht lesbar", send("WORDWRITELETTER " + sessionId + " --document fehlt.docx"));
	}

	@Test
	void serialLetterExportPrintsOneLetterPerRow() throws Exception
	{
		// One ControllerPeer connection carries the whole export from STARTSERIALLETTEREXPORT to
		// CLOSE; the first EXPORTLINE is the header Name;Ort matching the template fields, and
		// each later line becomes one letter.
		try (ControllerPeer peer = new ControllerPeer(client))
		{
			assertEquals("+OK", peer.send("STARTSERIALLETTEREXPORT " + sessionId + " --inputFile vorlage.docx --letterName Rundschreiben --action 2"));
			assertEquals("+OK", peer.send("EXPORTLINE Name;Ort"));
			assertEquals("+OK", peer.send("EXPORTLINE Anna;Berlin"));
			assertEquals("+OK", peer.send("EXPORTLINE Bernd;Köln"));
			assertEquals("+OK", peer.send("EXPORTLINE Clara;Ulm"));
			assertEquals("+OK", peer.send("CLOSE"));
		}
		// The three letters must appear in row order in the single document whose name begins with
		// Druck.
		assertLetters(only("Druck"), "Anna aus Berlin", "Bernd aus Köln", "Clara aus Ulm");
	}

	@Test
	void dataExportSerialLetterOpensTheLettersInWord() throws Exception
	{
		String session = " --session " + startDataExport("startSerialLetter --inputFile vorlage.docx --letterName Rundschreiben --action 1");
		assertEquals("+OK", sendDataExport("appendHeader" + session + " --name Name"));
		assertEquals("+OK", sendDataExport("appendHeader" + session + " --name Ort"));
		assertEquals("+OK", sendDataExport("startData" + session));
		// The quoted value keeps its semicolon, so "Berlin; Mitte" stays one field and appears
		// whole in Anna's letter.
		assertEquals("+OK", sendDataExport("appendDataset" + session + " --value Anna --value \"Berlin; Mitte\""));
		// createNewRow ends one dataset before the next is appended, giving three rows in all.
		assertEquals("+OK", sendDataExport("createNewRow" + session));
		assertEquals("+OK", sendDataExport("appendDataset" + session + " --value Bernd --value Köln"));
		assertEquals("+OK", sendDataExport("createNewRow" + session));
		assertEquals("+OK", sendDataExport("appendDataset" + session + " --value Clara --value Ulm"));
		assertEquals("+OK", sendDataExport("close" + session));
		assertLetters(only("Serienbriefe"), "Anna aus Berlin; Mitte", "Bernd aus Köln", "Clara aus Ulm");
	}

	@Test
	void createSerialLetterOpensATemplateWithTheExportedFields() throws Exception
	{
		String session = " --session " + startDataExport("startCreateSerialLetter");
		assertEquals("+OK", sendDataExport("appendHeader" + session + " --name Kundennummer"));
		assertEquals("+OK", sendDataExport("appendHeader" + session + " --name \"Name 1\""));
		assertEquals("+OK", sendDataExport("startData" + session));
		assertEquals("+OK", sendDataExport("appendDataset" + session + " --value 10203 --value Anna"));
		assertEquals("+OK", sendDataExport("close" + session));
		try (InputStream in = new FileInputStream(only("Dokument")); XWPFDocument template = new XWPFDocument(in))
		{
			// Each header becomes a MERGEFIELD with its name in quotes, one per paragraph, so
			// "Name 1" keeps its space.
			assertEquals(" MERGEFIELD \"Kundennummer\" ", template.getParagraphs().get(0).getCTP().getFldSimpleArray(0).getInstr());
			assertEquals(" MERGEFIELD \"Name 1\" ", template.getParagraphs().get(1).getCTP().getFldSimpleArray(0).getInstr());
		}
	}

	@Test
	void aNamedComEventWithoutAWaitingCallIsIgnored()
	{
		// The instance initializer calls notifyWaiter("Quit") with no call waiting; the test
		// passes if constructing the object throws nothing.
		new AbstractComObject(null)
		{
			{
				notifyWaiter("Quit");
			}

			@Override
			public boolean isInstanceValid()
			{
				return true;
			}
		};
	}

	/** Eine Vorlage mit den Seriendruckfeldern Name und Ort */
	private static void writeSerialLetterTemplate(File file) throws Exception
	{
		// Writes one paragraph reading "Brief an «Name» aus «Ort»", where both names are merge
		// fields.
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(file))
		{
			XWPFParagraph paragraph = document.createParagraph();
			paragraph.createRun().setText("Brief an ");
			field(paragraph, "Name");
			XWPFRun run = paragraph.createRun();
			run.setText(" aus ");
			field(paragraph, "Ort");
			document.write(out);
		}
	}

	private static void field(XWPFParagraph paragraph, String name)
	{
		// A simple field holds the MERGEFIELD instruction plus a run with «name» as its shown
		// text.
		CTSimpleField field = paragraph.getCTP().addNewFldSimple();
		field.setInstr(" MERGEFIELD " + name + " ");
		field.addNewR().addNewT().setStringValue("«" + name + "»");
	}

	/** Das Dokument enthält genau die Briefe an die Empfänger, in dieser Reihenfolge */
	private static void assertLetters(File file, String... recipients) throws Exception
	{
		// The dot stops at a line break, so each match is the rest of one letter's line, such as
		// "Anna aus Berlin"; recipients are matched in order and any further match fails the test.
		Matcher m = Pattern.compile("Brief an (.*)").matcher(text(file));
		for (String recipient : recipients)
		{
			assertTrue(m.find(), "Brief an " + recipient + " fehlt");
			assertEquals(recipient, m.group(1));
		}
		assertTrue(!m.find(), "mehr Briefe als Empfänger");
	}

	/** Die eine Datei im Ordner von Word, deren Name so beginnt */
	private static File only(String prefix)
	{
		// Fails unless exactly one file in the Word folder starts with the prefix.
		File[] files = wordFolder.toFile().listFiles((folder, name) -> name.startsWith(prefix));
		assertEquals(1, files.length, prefix + "*");
		return files[0];
	}

	private static String text(File file) throws Exception
	{
		try (InputStream in = new FileInputStream(file); XWPFDocument document = new XWPFDocument(in))
		{
			return new XWPFWordExtractor(document).getText();
		}
	}

	/** createNewSession, dann der Start */
	private static int startDataExport(String start) throws Exception
	{
		String reply = sendDataExport("createNewSession");
		// The reply must be "+OK" and a number; the id is the text after those four characters, so
		// "+OK 5" gives 5.
		assertTrue(reply.matches("\\+OK \\d+"), reply);
		int id = Integer.parseInt(reply.substring(4));
		// The session option goes right after the first word of the start command, so
		// "startCreateSerialLetter" becomes "startCreateSerialLetter --session 5".
		assertEquals("+OK", sendDataExport(start.replaceFirst("^(\\w+)", "$1 --session " + id)));
		return id;
	}

	private static String sendDataExport(String command) throws Exception
	{
		return send("DATAEXPORT " + sessionId + " " + command);
	}

	private static String send(String line) throws Exception
	{
		return StandInServerClient.send(client, line);
	}
}
