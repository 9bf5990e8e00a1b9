/*
 * Opens M015Settings for the connected client and drives its Swing dialogs from the test thread.
 * startSettings runs on a background thread, and the tests wait on it only after closing the
 * dialog. Windows are found by title, fields are set through the event queue, and buttons are
 * clicked with invokeLater so that a modal dialog they open does not block the test. Saved values
 * live in the server's database, and the second test queries server_property there directly; the
 * last two tests build company panels without a server or a dialog.
 */
package de.bravania.client.server.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;
import de.bravania.client.server.settings.ui.M015CompanyPanel;
import de.bravania.client.server.settings.ui.M035CompanyPanel;
import de.bravania.stub.dmsserver.DMSServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Der Dialog "Hyundai Schnittstellen" am Ersatz-DMSServer: die Konfiguration geht über core/setConfiguration zum Server und kommt
 * beim nächsten Öffnen über core/getConfiguration zurück; die Rückmeldungen je Schlüssel werden angezeigt.
 */
class M015SettingsTest
{
	@TempDir
	static Path				dir;

	private static DMSServer	server;
	private static Client		client;

	@BeforeAll
	static void start() throws Exception
	{
		server = StandInServerClient.startServer("dmsserver_test_module_settings");
		client = StandInServerClient.startClient(server, dir);
		// startClient does not link the DMS environment to the client itself, unlike
		// startSessionClient, so this is done here.
		client.getDMSEnvironment().setClient(client);
	}

	@AfterAll
	static void stop() throws Exception
	{
		StandInServerClient.stopClient(client);
		server.stop();
	}

	@Test
	void dealerIdIsSavedAtTheServerAndShownAfterReopening() throws Exception
	{
		// open returns at once; the future completes only when startSettings returns after the
		// dialog has closed.
		CompletableFuture<Void> shown = open(new M015Settings(client, null));
		Window dialog = waitForWindow("Hyundai Schnittstellen");
		// company1 picks the panel on the tab "Firma 1"; setText runs on the event thread.
		SwingUtilities.invokeAndWait(() -> company1(dialog).getDealerNumber().setText("12345"));
		// invokeLater is needed because Übernehmen opens a modal dialog; waiting for the click
		// would block until that dialog closed.
		click(dialog, "Übernehmen");
		// After a successful save the "Neustart erforderlich" question appears, and Nein dismisses
		// it before the main dialog can be closed.
		close(waitForWindow("Neustart erforderlich"), "Nein");
		close(dialog, "Schließen");
		shown.get(10, TimeUnit.SECONDS);

		// A new M015Settings instance shares no fields with the first one, so the dealer number
		// shown can only come from the configuration read back from the server.
		CompletableFuture<Void> reopened = open(new M015Settings(client, null));
		Window again = waitForWindow("Hyundai Schnittstellen");
		AtomicReference<String> dealerId = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> dealerId.set(company1(again).getDealerNumber().getText()));
		close(again, "Schließen");
		reopened.get(10, TimeUnit.SECONDS);

		// Checked only after both dialogs are closed, so a failed assertion leaves no window open
		// for the next test.
		assertEquals("12345", dealerId.get());
	}

	@Test
	void aRejectedKeyIsShownAsThatKeysErrorAndNothingIsStored() throws Exception
	{
		M015Settings settings = new M015Settings(client, null);
		CompletableFuture<Void> shown = open(settings);
		Window dialog = waitForWindow("Hyundai Schnittstellen");
		// "12AB" is not five digits; the expected message below names the key company[1].dealer-id
		// and that rule.
		SwingUtilities.invokeAndWait(() -> company1(dialog).getDealerNumber().setText("12AB"));
		click(dialog, "Übernehmen");
		Window error = waitForWindow("Fehler bei der Übernahme");
		// The label's text is copied before the error dialog closes; it must contain both the key
		// and the message, separated by an HTML line break.
		String message = ((JLabel) find(error, c -> c instanceof JLabel label && label.getText() != null && label.getText().contains("Schlüssel"))).getText();
		close(error, "OK");

		// A key with a status icon marks its field instead
		JSONArray resultEntries = new JSONArray().put(new JSONObject().put("key", "company[1].dih.enabled").put("result", -1).put("message", "DIH-Freigabe fehlt"));
		// The result entry is built here and handed straight to handleServerReturn, without a
		// round trip to the server; invokeLater again, because a modal dialog follows.
		SwingUtilities.invokeLater(() -> settings.handleServerReturn(null, resultEntries));
		Window checkSettings = waitForWindow("Fehler bei der Übernahme");
		JLabel dihIcon = company1(dialog).getStatusIcon3();
		boolean dihIconShown = dihIcon.isVisible();
		close(checkSettings, "OK");
		close(dialog, "Schließen");
		shown.get(10, TimeUnit.SECONDS);

		assertTrue(message.contains("Schlüssel: company[1].dealer-id<br>Meldung: Die Händlernummer besteht aus fünf Ziffern"), message);
		assertTrue(dihIconShown);
		assertEquals("DIH-Freigabe fehlt", dihIcon.getToolTipText());
		// Queries the server's database directly: no server_property row may hold the rejected
		// value.
		try (Connection connection = server.getDatabase().getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT 1 FROM server_property WHERE property_value = '12AB'"))
		{
			assertFalse(rs.next());
		}
	}

	@Test
	void irisTickedWhileDihIsOffLeavesTheInitialExportDisabled() throws Exception
	{
		AtomicReference<Boolean> enabled = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			M015CompanyPanel panel = new M015CompanyPanel();
			// Only the IRIS box is ticked; the DIH box stays as a new panel has it.
			panel.getDihIRISInterface().setSelected(true);
			enabled.set(panel.getDihIRISInitialExport().isEnabled());
		});

		assertFalse(enabled.get());
	}

	@Test
	void theSftpPasswordOfM035IsMasked() throws Exception
	{
		AtomicReference<JTextField> password = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> password.set(new M035CompanyPanel().getDatatransferSFTPPassword()));

		// echoCharIsSet is true only for a nonzero echo character, that is, when typed characters
		// are masked.
		assertTrue(password.get() instanceof JPasswordField field && field.echoCharIsSet());
	}

	private static CompletableFuture<Void> open(M015Settings settings)
	{
		// SettingsException is checked, so it is wrapped; the future then completes exceptionally,
		// and get() in the test throws.
		return CompletableFuture.runAsync(() -> {
			try
			{
				settings.startSettings(null);
			}
			catch (SettingsException e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	private static M015CompanyPanel company1(Window dialog)
	{
		JTabbedPane tabs = (JTabbedPane) find(dialog, c -> c instanceof JTabbedPane);
		// indexOfTab returns -1 when no tab is named "Firma 1", and getComponentAt then throws
		// instead of returning a panel.
		return (M015CompanyPanel) tabs.getComponentAt(tabs.indexOfTab("Firma 1"));
	}

	/**
	 * Klickt den Knopf, ohne auf das Ende seiner Aktion zu warten: sie kann einen modalen Dialog öffnen.
	 */
	private static void click(Window window, String text)
	{
		AbstractButton button = (AbstractButton) find(window, c -> c instanceof AbstractButton b && text.equals(b.getText()));
		// If find returns null, the method reference throws a NullPointerException here, on the
		// test thread.
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Klickt den Knopf, der das Fenster schließt, und wartet darauf.
	 */
	private static void close(Window window, String text) throws Exception
	{
		click(window, text);
		// Polls up to 100 × 100 ms, about 10 seconds, and does not fail if the window stays open;
		// the timed get in the test reports that case instead.
		for (int i = 0; i < 100 && window.isShowing(); i++)
			Thread.sleep(100);
	}

	private static Window waitForWindow(String title) throws Exception
	{
		// About 10 seconds in rounds of 100 ms; only showing dialogs match, so a dialog with the
		// same title that has already closed is not returned.
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window.isShowing() && window instanceof Dialog dialog && title.equals(dialog.getTitle()))
					return window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Kein Fenster " + title);
	}

	private static Component find(Container container, Predicate<Component> test)
	{
		for (Component child : container.getComponents())
		{
			// Each parent is tested before its children, so the first match in depth-first order
			// is returned.
			if (test.test(child))
				return child;
			if (child instanceof Container inner)
			{
				Component found = find(inner, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
