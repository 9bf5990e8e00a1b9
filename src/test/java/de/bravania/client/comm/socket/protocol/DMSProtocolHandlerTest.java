/*
 * Exercises the commands of the controller socket against one test client that runs a real DMS
 * environment and a real SocketControllerEngine, connected to a DMSServer with its own database.
 * The client, an Administrator legacy session and a main session are started once in startClient
 * and shared by all tests. Calls the tests trigger on the client are answered by a proxy handler,
 * which supplies the version, records shutdown and routes changelog display and generic messages.
 * Most commands go through send on a fresh connection; the tests then check the reply and, where a
 * command has effects, the server database or the Swing windows, which are polled because they
 * appear asynchronously.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.jna.Pointer;

import de.bravania.client.Client;
import de.bravania.client.ClientMessageReceiver;
import de.bravania.client.comm.socket.ProtocolHandler;
import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.DMSApplication;
import de.bravania.client.dms.changelogs.ChangelogFrame;
import de.bravania.client.dms.session.ApplicationSession;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.LegacyDMSSession;
import de.bravania.client.dms.session.MainDMSSession;
import de.bravania.client.server.ControllerPeer;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.globals.Version;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Befehle des Controller-Sockets an einem Test-Client: Ersatz-DMSServer (eigene Datenbank), echte DMS-Umgebung, deren Programme
 * das Skript bin/iscrun sind, und ein echter SocketControllerEngine, mit dem jeder Test über eigene Verbindungen spricht.
 */
class DMSProtocolHandlerTest
{
	/**
	 * The version the proxied client reports; PING expects it back in its reply.
	 */
	static final String				VERSION		= "6.3.0";

	@TempDir
	static Path						dir;

	static DMSServer				server;
	static Client					client;
	static LegacyDMSSession			admin;
	static MainDMSSession			main;
	/**
	 * Set by the proxy when the client's shutdown is called, so the Shutdown command can be
	 * checked without stopping the shared client.
	 */
	static final AtomicBoolean		shutdown	= new AtomicBoolean();

	@BeforeAll
	static void startClient() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_dmsprotocol");
		// The handler dispatches by method name; any call not listed throws an AssertionError into
		// the code that made it.
		client = StandInServerClient.startSessionClient(server, dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getVersion":
					return Version.parseString(VERSION);
				case "shutdown":
					shutdown.set(true);
					return null;
				case "displayChangelogs":
					// args[0] is the file whose changelogs are to be shown; the frame is really
					// opened, so the test can find it by its text.
					ChangelogFrame changelogFrame = new ChangelogFrame((File) args[0], -1L);
					changelogFrame.setVisible(true);
					return null;
				case "genericMessageReceived":
					// Generic messages go to a real ClientMessageReceiver on the proxy, so GENERIC
					// and JSONGENERIC reach the client's actual routing.
					return new ClientMessageReceiver((Client) proxy).genericMessageReceived((DMSSession) args[0], (de.kfz3000.generic.GenericRequest) args[1]);
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		// With the Administrator application the program runs in a legacy session; with null, on
		// the next line, it yields the main session.
		admin = (LegacyDMSSession) StandInServerClient.startProgram(client, DMSApplication.Administrator);
		main = (MainDMSSession) StandInServerClient.startProgram(client, null);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The client is stopped before the server it is connected to.
		StandInServerClient.stopSessionClient(client);
		server.stop();
	}

	@Test
	void pingShutdownDiscontinuedInterfacesAndUnknownCommands() throws Exception
	{
		// PING answers with the version that the proxy reports.
		assertEquals("+OK DMSClient v" + Version.parseString(VERSION), send("PING"));
		assertEquals("+OK", send("HKPWEBSERVICE 4711"));
		assertEquals("-ERR Bitte melden Sie sich beim Support: Schnittstelle wurde eingestellt", send("JAGUARVINCHECK WVWZZZ"));
		assertEquals("-ERR Bitte melden Sie sich beim Support: Schnittstelle wurde eingestellt", send("LANDROVERVINCHECK SALZZZ"));
		// An unknown command gets an error reply followed by the usual goodbye, which send checks.
		assertEquals("-ERR Command not unterstood", send("HALLO"));
		// The command is accepted in this mixed-case spelling, and the proxy must have seen the
		// shutdown call.
		assertEquals("+OK", send("Shutdown"));
		assertTrue(shutdown.get());
	}

	@Test
	void aPeerClosingWithoutACommandGetsOneGoodbye() throws Exception
	{
		try (ControllerPeer peer = new ControllerPeer(client))
		{
			// Closing only the output side means no command ever arrives; the engine must still
			// send exactly one +GOODBYE and then end the stream.
			peer.socket.shutdownOutput();
			assertEquals("+GOODBYE", peer.in.readLine());
			assertNull(peer.in.readLine());
		}
	}

	@Test
	void aMissingParameterIsAnsweredNotDropped() throws Exception
	{
		String legacy = admin.getSessionID().toString();
		// A missing required option is named in the reply instead of the command being dropped.
		assertEquals("-ERR Fehlender Parameter 'document'", send("WORDWRITELETTER " + legacy + " --saveAsPath brief.docx"));
		assertEquals("-ERR Fehlender Parameter 'filenamePrefix'", send("STARTJASSYFAHRZEUGIMPORT " + legacy + " --prefix JA"));
	}

	@Test
	void onlyAnAdminStartsTheUpdater() throws Exception
	{
		// The main session has no admin rights here, so the updater is refused.
		assertEquals("-ERR admin rights needed", send("STARTUPDATE " + main.getSessionID()));
	}

	@Test
	void newDMSSessionLogsInWithACompanyOfTwoDigits() throws Exception
	{
		// A company with a two-digit code is inserted so that login can be checked for codes above
		// 9.
		execute("INSERT INTO companies (company_code, name) VALUES (12, 'Autohaus Zwölf')");

		// A non-numeric company is rejected with the number parse error as the reply.
		assertEquals("-ERR For input string: \"x\"", send("NEWDMSSESSION ADM admin x Stempeluhr"));
		assertEquals("+OK", send("NEWDMSSESSION ADM admin 12 Stempeluhr"));
		// The login is written asynchronously, so this polls the database up to 100 times, 100 ms
		// apart, until the row appears; the assertion below then requires exactly one.
		for (int i = 0; i < 100 && count("SELECT count(*) FROM login_sessions WHERE kuerzel = 'ADM' AND company_code = 12 AND program_uid = 5") == 0; i++)
			Thread.sleep(100);
		assertEquals(1, count("SELECT count(*) FROM login_sessions WHERE kuerzel = 'ADM' AND company_code = 12 AND program_uid = 5"));
	}

	@Test
	void legacySessionControlAndProgramWindows() throws Exception
	{
		String legacy = admin.getSessionID().toString();
		// SETDMSSESSION works only for legacy sessions; the main session and an unknown ID each
		// get their own error.
		assertEquals("+OK", send("SETDMSSESSION " + legacy + " AD0001"));
		assertEquals("-ERR Session is not a legacy session", send("SETDMSSESSION " + main.getSessionID() + " HM0001"));
		assertEquals("-ERR No such session", send("SETDMSSESSION unbekannt AD0001"));

		assertEquals("-ERR For input string: \"abc\"", send("STARTDMSPROCESS " + legacy + " abc"));
		assertEquals("-ERR No such program", send("STARTDMSPROCESS " + legacy + " 999"));
		// Program 700 starts StempeluhrAlt in the legacy session next to the Administrator started
		// during setup, as the list check shows.
		assertEquals("+OK", send("STARTDMSPROCESS " + legacy + " 700"));
		assertEquals(List.of(DMSApplication.Administrator, DMSApplication.StempeluhrAlt), admin.getRunningApplications());

		ApplicationSession administrator = applicationSession(admin, DMSApplication.Administrator);
		assertEquals("+OK", send("PROGRAM " + legacy + " window-opened --program 900 --handle 4711"));
		// The handle is parsed as a decimal number and stored as the native pointer value; a hex
		// handle is refused below with the parse error.
		assertEquals(4711, Pointer.nativeValue(administrator.getWindowHandle().getPointer()));
		assertEquals("-ERR For input string: \"0x12\"", send("PROGRAM " + legacy + " window-opened --program 900 --handle 0x12"));
		// window-opened without --handle is refused as incomplete; window-closing then clears the
		// stored handle.
		assertEquals("-ERR Parameter unvollständig", send("PROGRAM " + legacy + " window-opened --program 900"));
		assertEquals("+OK", send("PROGRAM " + legacy + " window-closing --program 900"));
		assertNull(administrator.getWindowHandle());
	}

	@Test
	void executeAndWaitAndTheChangelogOfTheInstallation() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		String legacy = admin.getSessionID().toString();
		// The part before " -- " is the working directory, and the command after it runs there;
		// its exit status decides the reply, so exit 3 gives "-ERR Exit 3".
		assertEquals("+OK", send("EXECUTEANDWAIT " + legacy + " bin -- test -x iscrun"));
		assertEquals("-ERR Exit 3", send("EXECUTEANDWAIT " + legacy + " . -- sh -c \"exit 3\""));
		// Without the " -- " separator the command is refused.
		assertEquals("-ERR Fehlernder ' -- ' Trenner", send("EXECUTEANDWAIT " + legacy + " . true"));

		// Before changelog.dat exists in the client directory the changelog fails; after the file
		// is copied there, the frame opens and is found by a line of its text.
		assertTrue(send("STARTCHANGELOG " + legacy).startsWith("-ERR Fehler bei der Anzeige der Changelogs: "));
		Files.copy(Paths.get("stubs/dmsbase/changelog.dat"), dir.resolve("changelog.dat"));
		assertEquals("+OK", send("STARTCHANGELOG " + legacy));
		Window changelog = waitForWindow("Satzsperren zeigen, wer den Datensatz verwendet");
		assertTrue(text(changelog).contains("Version 6.3.0"));
		// The frame is disposed on the event thread so it does not stay among the windows that
		// later searches go through.
		SwingUtilities.invokeAndWait(changelog::dispose);
	}

	@Test
	void genericMessagesReachTheCoreRouteOfTheClient() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		String legacy = admin.getSessionID().toString();
		// A GENERIC request to the core target shows a notification window with the given title;
		// an unknown method is reported by its name.
		assertEquals("+OK", send("GENERIC " + legacy + " core showNotification --title \"Aus dem DMS\" --message GENERIC"));
		assertNotNull(waitForWindow("Aus dem DMS"));
		String noSuchMethod = send("GENERIC " + legacy + " core gibtEsNicht --wert 1");
		assertTrue(noSuchMethod.startsWith("-ERR ") && noSuchMethod.contains("gibtEsNicht"), noSuchMethod);

		// JSONGENERIC carries the same kind of request as JSON.
		assertEquals("+OK", send("JSONGENERIC " + legacy + " 1 {\"target\":\"core\",\"method\":\"showNotification\",\"params\":{\"title\":\"Als JSON\",\"message\":\"JSONGENERIC\"}}"));
		assertNotNull(waitForWindow("Als JSON"));
		String fault = send("JSONGENERIC " + legacy + " 1 {kaputt");
		// A broken JSON body is not a protocol error: the reply is +OK with a JSON fault that
		// calls the request invalid.
		assertTrue(fault.startsWith("+OK {") && fault.contains("Ungültige GenericRequest"), fault);
	}

	/**
	 * Ein zweiter Client hält den Satz K1 von KUNDEN.DAT; das Administrator-Programm meldet ihn mit Status 99.
	 */
	@Test
	void ioLogAndTheRecordLockNotificationWithItsDetails() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A second client in its own directory holds the record, so the shared client has someone
		// to identify as the lock holder.
		Client holder = StandInServerClient.startClient(server, Files.createDirectory(dir.resolve("holder")));
		try
		{
			// The holder logs in with the company at index 1 of the server's list and uses its
			// IO-log protocol handler directly, without a socket.
			LoginSession holderLogin = holder.getServerEngine().callLogin("EMU", "geheim", holder.getServerEngine().callGetFirmen().get(1), 2, null)
					.loginSession();
			ApplicationSession holderApplication = new ApplicationSession(holder, holderLogin, DMSApplication.Administrator, 1, null, dir.toFile());
			holderApplication.setApplicationSessionId(holderLogin.getApplicationSessionId());
			ProtocolHandler holderLog = holderApplication.getIOLogProtocolHandler(null);
			// OPEN replies "+OK " followed by the handle, so substring(4) removes that
			// four-character prefix.
			String holderHandle = holderLog.processInput("OPEN C:\\DAT\\KUNDEN.DAT 3").substring(4);
			holderLog.processInput("OP " + holderHandle + " 4 1 00 K1");
			holderLog.processInput("OP " + holderHandle + " 4 2 00 K1");
			// The server records the open file asynchronously, so this waits for the row for K1 in
			// open_files.
			for (int i = 0; i < 100 && count("SELECT count(*) FROM open_files WHERE primary_key = 'K1'") == 0; i++)
				Thread.sleep(100);

			// STARTIOLOG needs the thread number of the Administrator application in the shared
			// legacy session; an unknown number is refused.
			int threadNumber = applicationSession(admin, DMSApplication.Administrator).getThreadNumber();
			assertEquals("-ERR Thread nicht gefunden", send("STARTIOLOG 999"));
			try (ControllerPeer ioLog = new ControllerPeer(client))
			{
				// After STARTIOLOG this connection speaks the IO-log protocol: OPEN returns an
				// eight-character handle, and an unknown open mode or handle is refused.
				assertEquals("+OK", ioLog.send("STARTIOLOG " + threadNumber));
				String handle = ioLog.send("OPEN C:\\DAT\\KUNDEN.DAT 3").substring(4);
				assertTrue(handle.matches("\\w{8}"), handle);
				assertEquals("-ERR Unbekannter openMode 7", ioLog.send("OPEN C:\\DAT\\KUNDEN.DAT 7"));
				assertEquals("-ERR Handle not found", ioLog.send("OP FFFFFFFF 4 1 00 K1"));
				assertEquals("+OK", ioLog.send("OP " + handle + " 4 1 00 K1"));

				assertEquals("-ERR applicationSession not found", send("FILESTATUSCODE " + admin.getSessionID() + " 999 --statusA 99 --datei KUNDEN.DAT"));
				// Status 99 for KUNDEN.DAT in the Administrator thread makes the client show a
				// notification that names the holder and the file in lower case; an unknown thread
				// is refused first.
				assertEquals("+OK", send("FILESTATUSCODE " + admin.getSessionID() + " " + threadNumber + " --statusA 99 --datei KUNDEN.DAT --programmName ADMIN"));
				Window notification = waitForWindow("Satzsperre identifiziert");
				assertTrue(text(notification).contains("Erika Musterfrau") && text(notification).contains("kunden.dat"), text(notification));
				Container content = ((RootPaneContainer) notification).getContentPane();
				// A click on the notification's content pane, dispatched on the event thread,
				// opens the details window, which names the holder and the program.
				SwingUtilities.invokeLater(() -> content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
				Window details = waitForWindow("Satzsperre Detailinfos");
				assertTrue(text(details).contains("Erika Musterfrau im Programm Administrator"), text(details));
				SwingUtilities.invokeAndWait(details::dispose);

				// The IO log ends with the record operation, CLOSE of the handle and QUIT, after
				// which exactly one +GOODBYE is sent and the stream ends.
				assertEquals("+OK", ioLog.send("OP " + handle + " 4 2 99 K1"));
				assertEquals("+OK", ioLog.send("CLOSE " + handle));
				assertEquals("+OK", ioLog.send("QUIT"));
				assertEquals("+GOODBYE", ioLog.in.readLine());
				assertNull(ioLog.in.readLine());
			}
		}
		finally
		{
			// The holder client is stopped even when an assertion fails, so it does not outlive
			// the test.
			StandInServerClient.stopClient(holder);
		}
	}

	/**
	 * Scans thread numbers 1 to 49 of the session and returns the first application session
	 * running the given application; fails if there is none.
	 */
	private static ApplicationSession applicationSession(DMSSession session, AbstractApplication application)
	{
		for (int threadNumber = 1; threadNumber < 50; threadNumber++)
		{
			ApplicationSession applicationSession = session.getApplicationSessionByThreadId(threadNumber);
			if (applicationSession != null && applicationSession.getApplication() == application)
				return applicationSession;
		}
		throw new AssertionError(application + " läuft nicht in " + session.getSessionID());
	}

	/**
	 * Eine Verbindung je Befehl: Begrüßung, Antwort, +GOODBYE, Ende.
	 */
	private static String send(String line) throws IOException
	{
		try (ControllerPeer peer = new ControllerPeer(client))
		{
			String reply = peer.send(line);
			assertEquals("+GOODBYE", peer.in.readLine());
			assertNull(peer.in.readLine());
			return reply;
		}
	}

	/**
	 * Checks the visible windows up to 100 times, 100 ms apart, for one whose collected text
	 * contains the given text; fails after about ten seconds.
	 */
	private static Window waitForWindow(String text) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window.isVisible() && text(window).contains(text))
					return window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Kein Fenster mit '" + text + "'");
	}

	/**
	 * Swing components are read on the event thread, and the result comes out through an
	 * AtomicReference because the lambda cannot assign a local variable.
	 */
	private static String text(Component component) throws Exception
	{
		AtomicReference<String> text = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> text.set(collectText(component, new StringBuilder()).toString()));
		return text.get();
	}

	/**
	 * Appends, depth first and one per line, the titles of frames and dialogs and the texts of
	 * labels, text components and buttons; in text components, HTML tags and runs of whitespace
	 * become single spaces, so HTML content can be matched as plain words.
	 */
	private static StringBuilder collectText(Component component, StringBuilder text)
	{
		if (component instanceof Frame frame)
			text.append(frame.getTitle()).append('\n');
		if (component instanceof Dialog dialog)
			text.append(dialog.getTitle()).append('\n');
		if (component instanceof JLabel label)
			text.append(label.getText()).append('\n');
		if (component instanceof JTextComponent textComponent)
			text.append(textComponent.getText().replaceAll("<[^>]*>|\\s+", " ")).append('\n');
		if (component instanceof AbstractButton button)
			text.append(button.getText()).append('\n');
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
				collectText(child, text);
		}
		return text;
	}

	private static void execute(String sql) throws Exception
	{
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement())
		{
			statement.executeUpdate(sql);
		}
	}

	/**
	 * Returns the first column of the first row, which suits count queries that always yield one
	 * row.
	 */
	private static int count(String sql) throws Exception
	{
		try (Connection connection = server.getDatabase().getConnection(); Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
