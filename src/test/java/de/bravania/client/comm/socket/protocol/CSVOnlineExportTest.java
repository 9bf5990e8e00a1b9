/*
 * Drives the CSV commands of the controller socket against a real Swing UI, acting as the user
 * would. It first checks an argument error on CSVTOOLS, then runs an online export whose target
 * file is picked in the file chooser, then runs a second export that is cancelled from its
 * progress window. The test starts and stops the controller engine itself, and each phase uses its
 * own ControllerPeer connection. It is skipped in a headless environment because real windows must
 * appear.
 */
package de.bravania.client.comm.socket.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.Client;
import de.bravania.client.server.ControllerPeer;
import de.bravania.client.server.StandInServerClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSVTOOLS und der Online-CSV-Export über den Controller-Socket eines Test-Clients (unter Xvfb: Dateiauswahl und
 * Fortschrittsfenster werden wie vom Benutzer bedient).
 */
class CSVOnlineExportTest
{
	@TempDir
	Path	dir;

	@Test
	void exportSavesLinesAndCancelRefusesNextLine() throws Exception
	{
		// The file chooser and the progress window need a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Client client = StandInServerClient.createClient(dir, null);
		client.getControllerEngine().startEngine();
		try
		{
			// This argument count for CSVTOOLS open is refused with an error reply on a connection
			// of its own.
			try (ControllerPeer peer = new ControllerPeer(client))
			{
				assertEquals("-ERR Wrong number of arguments", peer.send("CSVTOOLS open liste.csv 1"));
			}

			Path target = dir.resolve("liste.csv");
			try (ControllerPeer peer = new ControllerPeer(client))
			{
				// The start command does not reply until the user confirms the file chooser, so it
				// is sent on another thread while this thread finds the chooser and confirms it.
				CompletableFuture<String> start = CompletableFuture.supplyAsync(() -> {
					try
					{
						return peer.send("STARTCSVONLINEEXPORT 1 2");
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
				});
				JFileChooser chooser = (JFileChooser) find(component -> component instanceof JFileChooser);
				// Swing components are changed only on the event dispatch thread; invokeAndWait
				// returns once the selection has been approved.
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(target.toFile());
					chooser.approveSelection();
				});
				// The twenty-second limit makes a chooser that never closes fail the test instead
				// of hanging it.
				assertEquals("+OK", start.get(20, TimeUnit.SECONDS));
				assertEquals("+OK", peer.send("EXPORTLINE a;b"));
				assertEquals("+OK", peer.send("EXPORTLINE c;d"));
				// Each EXPORTLINE becomes one line ended by CR LF, and CLOSE finishes the file, as
				// the file content checked after the connection shows.
				assertEquals("+OK", peer.send("CLOSE"));
			}
			assertEquals("a;b\r\nc;d\r\n", Files.readString(target));

			try (ControllerPeer peer = new ControllerPeer(client))
			{
				// This start replies at once, with no file chooser; the first line then makes the
				// progress window show record 1.
				assertEquals("+OK", peer.send("STARTCSVONLINEEXPORT 0 -1"));
				assertEquals("+OK", peer.send("EXPORTLINE x;y"));
				// The progress window is found through its label for the first record, and only
				// that window is searched for the cancel button, so no other cancel button gets
				// clicked.
				Window progress = SwingUtilities.getWindowAncestor(find(component -> component instanceof JLabel label && "Datensatz 1".equals(label.getText())));
				AbstractButton cancel = (AbstractButton) find(progress, component -> component instanceof AbstractButton button && "Abbrechen".equals(button.getText()));
				SwingUtilities.invokeAndWait(cancel::doClick);
				// Once the user has cancelled, the next line is refused with the cancel message.
				assertEquals("-ERR Vorgang vom Benutzer abgebrochen", peer.send("EXPORTLINE z;w"));
			}
		}
		finally
		{
			// Shutting down in finally stops the controller engine even when an assertion fails.
			client.getControllerEngine().shutdownEngine();
		}
	}

	/**
	 * Checks all showing windows up to 100 times, 100 ms apart (about ten seconds), because
	 * windows appear asynchronously after a command; throws if nothing matches.
	 */
	private static Component find(Predicate<Component> match) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Window window : Window.getWindows())
			{
				Component found = window.isShowing() ? find(window, match) : null;
				if (found != null)
					return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nicht gefunden");
	}

	/**
	 * Searches depth first and returns the first match, testing the component itself before its
	 * children; returns null if nothing in this tree matches.
	 */
	private static Component find(Component component, Predicate<Component> match)
	{
		if (match.test(component))
			return component;
		if (component instanceof Container container)
		{
			for (Component child : container.getComponents())
			{
				Component found = find(child, match);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
