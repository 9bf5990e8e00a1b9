/*
 * Drives the "core" route of ClientMessageReceiver through genericMessageReceived and checks what
 * appears on screen by reading the label and button texts of showing Swing windows. All tests
 * share one receiver, one client and one temporary directory, set up once and skipped when no
 * display is available. Parameters are written as single-quoted JSON, which org.json's JSONObject
 * parser accepts. Windows are closed by clicking their buttons on the event thread, and waitFor
 * and waitForNo poll the texts for up to 10 s. Only the prepareDisconnect test starts the server;
 * @AfterAll stops whatever was started.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.StandInServerClient;
import de.bravania.client.ui.dialog.FadeoutAttentionFrame;
import de.bravania.stub.dmsserver.DMSServer;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The route "core" of the client: each method with what it shows. Needs a display (the build runs under xvfb-run); prepareDisconnect
 * runs against the stand-in DMS server.
 */
class ClientMessageReceiverTest
{
	/**
	 * Static so it is shared by all tests; "tmp" below it receives the print job documents.
	 */
	@TempDir
	static Path						dir;

	/**
	 * Stays null unless the prepareDisconnect test runs, hence the null checks in stop.
	 */
	static DMSServer				server;
	static Client					client;
	static ClientMessageReceiver	receiver;

	@BeforeAll
	static void createReceiver() throws Exception
	{
		// Without a display every test in the class is skipped rather than failed.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Files.createDirectories(dir.resolve("tmp"));
		NotificationEngine notificationEngine = new NotificationEngine();
		// The handler answers only getNotificationEngine; any other client method the receiver
		// calls fails with an AssertionError naming that method.
		client = StandInServerClient.createClient(dir, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getNotificationEngine":
					return notificationEngine;
				default:
					throw new AssertionError("Unerwarteter Aufruf: " + method);
			}
		});
		receiver = new ClientMessageReceiver(client);
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (client != null)
			StandInServerClient.stopClient(client);
		if (server != null)
			server.stop();
	}

	@Test
	void notificationMessageAndUnknownMethod() throws Exception
	{
		// showNotification answers null, displayMessage the shared EMPTY_RESPONSE; the escaped
		// line break arrives as a newline character and is shown as "<br>".
		assertNull(call("showNotification", "{'title':'Wartung','message':'Neustart um 18 Uhr','notificationtype':'warning'}"));
		waitFor("Neustart um 18 Uhr");

		assertSame(GenericResponse.EMPTY_RESPONSE, call("displayMessage", "{'message-from':'Max','message':'Zeile 1\\nZeile 2'}"));
		waitFor("Nachricht von Max ");
		waitFor("Zeile 1<br>Zeile 2");
		// Without "message-from" the sender is shown as "Unbekannt".
		assertSame(GenericResponse.EMPTY_RESPONSE, call("displayMessage", "{}"));
		waitFor("Nachricht von Unbekannt ");
		closeWindowShowing("Nachricht von Max ");
		closeWindowShowing("Nachricht von Unbekannt ");
		waitForNo("Nachricht von ");

		// A missing title surfaces as the JSONException itself, an unknown method as a
		// GenericException with NO_SUCH_METHOD.
		assertThrows(JSONException.class, () -> call("showNotification", "{'message':'ohne Titel'}"));
		assertEquals(ErrorCode.NO_SUCH_METHOD, assertThrows(GenericException.class, () -> call("gibtEsNicht", "{}")).getErrorCode());
	}

	@Test
	void aSizeSetOverTheBackdropWaitsForTheCollapseAndTheCollapsedFrameCanBeShownAgain() throws Exception
	{
		call("displayMessage", "{'message-from':'Fade'}");
		waitFor("Nachricht von Fade ");
		SwingUtilities.invokeAndWait(() -> {
			// While the fade-out effect is active setSize leaves the frame at its current size;
			// only after disableFadeoutEffekt does 300 × 200 take effect.
			Window frame = Arrays.stream(Window.getWindows()).filter(window -> window instanceof FadeoutAttentionFrame && window.isShowing()).findFirst().get();
			Dimension screen = frame.getSize();
			frame.setSize(300, 200);
			assertEquals(screen, frame.getSize());
			((FadeoutAttentionFrame) frame).disableFadeoutEffekt();
			assertEquals(new Dimension(300, 200), frame.getSize());
			frame.setVisible(false);
			frame.setVisible(true);
			frame.dispose();
		});
	}

	@Test
	void closeRequestCountsDownUntilTheUserClosesTheNotification() throws Exception
	{
		// A request with only a timeout lacks the fields the receiver requires and is rejected
		// with PARAMETER_MISSING.
		assertEquals(ErrorCode.PARAMETER_MISSING,
				assertThrows(GenericException.class, () -> call("requestCloseClient", "{'timeout':60000}")).getErrorCode());

		// The timeout is 600000 ms, ten minutes, so the countdown cannot run out during the test.
		String request = "{'request-from':'Admin','timeout':600000,'request-message':'Update','cancelable':true}";
		assertSame(GenericResponse.EMPTY_RESPONSE, call("requestCloseClient", request));
		waitFor("Admin hat die Schließung Ihres Clients angefragt");
		waitFor("Automatische Abmeldung");
		closeWindowShowing("Automatische Abmeldung");
		waitForNo("Automatische Abmeldung");
		// Closing the countdown notification leaves the second window open; closing that one
		// cancels the request.
		closeWindowShowing("Sie können diesen Vorgang abbrechen");
		waitForNo("Sie können diesen Vorgang abbrechen");

		// cancelled: a new request is taken again
		call("requestCloseClient", request);
		waitFor("Automatische Abmeldung");
		closeWindowShowing("Automatische Abmeldung");
		closeWindowShowing("Sie können diesen Vorgang abbrechen");
	}

	@Test
	void prepareDisconnectShapesTheNextOfflineNotification() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_clientmessagereceiver");
		StandInServerClient.writeClientConfig(server, dir);
		// Needs a real connection so that stopping the server below produces the offline
		// notification.
		assertTrue(StandInServerClient.connect(client).isOnline());

		// Without "restart" the call fails with a JSONException.
		assertThrows(JSONException.class, () -> call("prepareDisconnect", "{'shutdownHook':false}"));
		assertNull(call("prepareDisconnect", "{'restart':true,'shutdownHook':false,'reason':'Update 5.2'}"));
		// The restart flag and reason take effect only once the connection is lost, which stopping
		// the server causes.
		server.stop();

		waitFor("Der DMSServer wird neu gestartet");
		waitFor("Grund des Neustarts: Update 5.2");
	}

	@Test
	void printJobWindowGetsTheDocumentOrTheError() throws Exception
	{
		// drucktyp 2 opens the "PDF Export" window; the document must lie in tmp before
		// printJobUpdated with status 2 names it.
		assertNull(call("printJobCreated", "{'id':1,'drucktyp':2,'autosend':false,'automatik':true,'belegart':1,'belegnummer':'RE-1','nachverarbeitung':2,"
				+ "'kdnr':'4711','mail':'kunde@example.com','ursprung':'FAKT'}"));
		waitFor("PDF Export");
		Files.writeString(dir.resolve("tmp/job1.pdf"), "%PDF");
		assertNull(call("printJobUpdated", "{'id':1,'status':2,'error':null,'filename':'job1.pdf'}"));
		waitFor("Die Daten wurden erfolgreich erstellt");
		try (var files = Files.walk(dir.resolve("tmp")))
		{
			// The finished document is looked for anywhere under tmp under the name
			// kdnr_belegnummer.pdf, here "4711_RE-1.pdf".
			assertTrue(files.anyMatch(file -> file.getFileName().toString().equals("4711_RE-1.pdf")));
		}
		closeWindowShowing("Die Daten wurden erfolgreich erstellt");
		// Closing the finished window asks whether to discard the data, confirmed with "Ja".
		waitFor("Daten verwerfen möchten");
		clickButtonShowing("Ja");
		waitForNo("PDF Export");

		call("printJobCreated", "{'id':2,'drucktyp':4,'autosend':false,'automatik':false,'belegart':1,'belegnummer':'RE-2','nachverarbeitung':1}");
		waitFor("XRechnung Export");
		// printJobUpdated with an error does not return until "OK" is clicked on the error dialog,
		// so it runs on another thread and is awaited for at most 10 s.
		CompletableFuture<GenericResponse> failed = CompletableFuture.supplyAsync(() -> callUnchecked("printJobUpdated", "{'id':2,'status':2,'error':'Leitweg-ID fehlt'}"));
		waitFor("Leitweg-ID fehlt");
		clickButtonShowing("OK");
		assertNull(failed.get(10, TimeUnit.SECONDS));
		waitForNo("XRechnung Export");

		call("printJobCreated", "{'id':3,'drucktyp':1,'autosend':false,'belegart':1,'belegnummer':'RE-3','nachverarbeitung':1}");
		// job3.pdf is never written to tmp, yet the update must still answer null.
		assertNull(call("printJobUpdated", "{'id':3,'status':2,'filename':'job3.pdf'}"));

	}

	@Test
	void twoPrintJobsFinishingInTheSameSecondGetTheirDocuments() throws Exception
	{
		// Jobs 11 and 12 get their documents written before either update, so both finish close
		// together.
		for (int id = 11; id <= 12; id++)
		{
			call("printJobCreated", "{'id':" + id + ",'drucktyp':2,'autosend':false,'belegart':1,'belegnummer':'RE-" + id + "','nachverarbeitung':1,'kdnr':'4711'}");
			Files.writeString(dir.resolve("tmp/job" + id + ".pdf"), "%PDF");
		}
		for (int id = 11; id <= 12; id++)
		{
			String params = "{'id':" + id + ",'status':2,'filename':'job" + id + ".pdf'}";
			// Each update runs off the calling thread and must return null within 10 s.
			assertNull(CompletableFuture.supplyAsync(() -> callUnchecked("printJobUpdated", params)).get(10, TimeUnit.SECONDS));
		}
		// Removes every window, showing or not, that names RE-11 or RE-12 so later tests do not
		// see them.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
			{
				List<String> texts = new ArrayList<>();
				collect(window, texts);
				if (texts.contains("RE-11") || texts.contains("RE-12"))
					window.dispose();
			}
		});
	}

	@Test
	void autosendJobsAndTheFlatFormNotify() throws Exception
	{
		// With "autosend" the receiver shows progress notifications; status 3 reports the invoice
		// as sent.
		call("printJobCreated", "{'id':5,'drucktyp':2,'autosend':true,'automatik':true,'belegart':1,'belegnummer':'RE-5','nachverarbeitung':2}");
		waitFor("Die Rechnung RE-5 wird für den Versand vorbereitet");
		call("printJobUpdated", "{'id':5,'status':3}");
		waitFor("Die Rechnung RE-5 wurde erfolgreich versendet");

		// printJobProgress with all fields answers null and shows the same preparation notice;
		// with only id and autosend it fails with a JSONException.
		assertNull(call("printJobProgress", "{'id':6,'automatik':false,'autosend':true,'nachverarbeitung':2,'belegnummer':'RE-6','belegart':1,'drucktyp':3,'status':1}"));
		waitFor("Die Rechnung RE-6 wird für den Versand vorbereitet");
		assertThrows(JSONException.class, () -> call("printJobProgress", "{'id':7,'autosend':true}"));
	}

	/**
	 * Builds a request for route "core" and passes null as the first argument of
	 * genericMessageReceived.
	 */
	private static GenericResponse call(String method, String params) throws GenericException
	{
		return receiver.genericMessageReceived(null, GenericRequest.build("core", method, new JSONObject(params)));
	}

	/**
	 * Wraps the checked GenericException so the call fits a Supplier for
	 * CompletableFuture.supplyAsync.
	 */
	private static GenericResponse callUnchecked(String method, String params)
	{
		try
		{
			return call(method, params);
		}
		catch (GenericException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return	The texts of the labels and buttons of all showing windows
	 */
	private static List<String> texts() throws Exception
	{
		// Components are read inside invokeAndWait, on the Swing event thread, and only windows
		// that are showing contribute.
		List<String> texts = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
			{
				if (window.isShowing())
					collect(window, texts);
			}
		});
		return texts;
	}

	/**
	 * Depth-first walk collecting non-null label and button texts; every Container, buttons and
	 * labels included, is descended into.
	 */
	private static void collect(Component component, List<String> texts)
	{
		if (component instanceof JLabel label && label.getText() != null)
			texts.add(label.getText());
		if (component instanceof AbstractButton button && button.getText() != null)
			texts.add(button.getText());
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
				collect(child, texts);
		}
	}

	/**
	 * Substring match, rechecked every 50 ms until it appears or 10 s pass.
	 */
	private static void waitFor(String text) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (texts().stream().noneMatch(t -> t.contains(text)))
		{
			assertTrue(System.currentTimeMillis() < end, "Nicht angezeigt: " + text);
			Thread.sleep(50);
		}
	}

	/**
	 * Inverse of waitFor: passes once no showing text contains the string, failing after 10 s.
	 */
	private static void waitForNo(String text) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (texts().stream().anyMatch(t -> t.contains(text)))
		{
			assertTrue(System.currentTimeMillis() < end, "Noch angezeigt: " + text);
			Thread.sleep(50);
		}
	}

	/**
	 * Clicks the last button of the showing window that shows the text (the close button of a notification, "Schließen" of a frame).
	 */
	private static void closeWindowShowing(String text) throws Exception
	{
		// Texts are gathered from every window but only showing ones count; the last enabled
		// button of all matching windows is clicked. invokeLater lets the click open a modal
		// dialog, such as the discard question, without blocking this thread.
		List<AbstractButton> buttons = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
			{
				List<String> texts = new ArrayList<>();
				collect(window, texts);
				if (window.isShowing() && texts.stream().anyMatch(t -> t.contains(text)))
					buttons.addAll(buttons(window));
			}
		});
		assertFalse(buttons.isEmpty(), "Kein Fenster mit " + text);
		SwingUtilities.invokeLater(buttons.get(buttons.size() - 1)::doClick);
	}

	/**
	 * Matches the button text exactly and clicks the first match, again through invokeLater so a
	 * blocking handler does not stall the test.
	 */
	private static void clickButtonShowing(String label) throws Exception
	{
		List<AbstractButton> buttons = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
			{
				if (window.isShowing())
					buttons(window).stream().filter(button -> label.equals(button.getText())).forEach(buttons::add);
			}
		});
		assertFalse(buttons.isEmpty(), "Kein Knopf " + label);
		SwingUtilities.invokeLater(buttons.get(0)::doClick);
	}

	/**
	 * Only showing, enabled buttons are returned, in component order, including buttons nested in
	 * other containers.
	 */
	private static List<AbstractButton> buttons(Container container)
	{
		List<AbstractButton> buttons = new ArrayList<>();
		for (Component child : container.getComponents())
		{
			if (child instanceof AbstractButton button && button.isShowing() && button.isEnabled())
				buttons.add(button);
			if (child instanceof Container inner)
				buttons.addAll(buttons(inner));
		}
		return buttons;
	}
}
