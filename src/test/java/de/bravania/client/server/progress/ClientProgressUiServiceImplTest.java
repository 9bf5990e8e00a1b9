/*
 * Starts ProgressJobs on the server and watches the ProgressDialog the connected client opens for
 * each one. Every job runs on a background thread through CompletableFuture, so the test thread
 * stays free to find the dialog, read its labels and click its buttons. The job's outcome is then
 * awaited with a timeout. All Swing reads go through waitUntil or invokeAndWait, so they happen on
 * the event thread, and one server and one client serve both tests.
 */
package de.bravania.client.server.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.Client;
import de.bravania.client.server.StandInServerClient;
import de.bravania.stub.dmsserver.DMSServer;
import de.bravania.stub.dmsserver.ProgressJob;
import de.kfz3000.jgeneric.api.progress.ProgressOutcome;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A job of the stand-in DMS server shows its progress on the client over JSON-RPC; Cancel in the dialog reaches the job. Needs a display.
 */
class ClientProgressUiServiceImplTest
{
	@TempDir
	static Path						dir;

	static DMSServer				server;
	static Client					client;

	@BeforeAll
	static void startServerAndEngine() throws Exception
	{
		// Inside BeforeAll, a failed assumption marks the class as skipped rather than failed;
		// server and client are then never created, which is why stop() checks for null.
		assumeFalse(GraphicsEnvironment.isHeadless());
		server = StandInServerClient.startServer("dmsserver_test_progressui");
		client = StandInServerClient.startClient(server, dir);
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
	void startUpdatesAndOkFinishShowAndCloseTheDialog() throws Exception
	{
		// The client connected in startServerAndEngine is the only one, so the first connection
		// session is the session that belongs to it.
		ProgressJob job = new ProgressJob(server, server.getConnectionSessions().get(0), null, null, "Export", 2, false, 300);
		// supplyAsync runs the job on the common pool; execute wraps checked exceptions because a
		// Supplier cannot throw them.
		CompletableFuture<ProgressOutcome> outcome = CompletableFuture.supplyAsync(() -> execute(job));

		// The dialog is matched by this job's progress id, so a dialog left over from the other
		// test cannot be picked.
		ProgressDialog dialog = waitForDialog(job.getProgressId());
		waitForText(dialog, "Schritt 1 von 2");
		assertEquals("Export", dialog.getTitle());
		assertFalse(button(dialog, "Abbrechen").isEnabled());

		// Blocks for at most 10 seconds until the job returns, and only then checks how the dialog
		// ends.
		assertEquals(ProgressOutcome.OK, outcome.get(10, TimeUnit.SECONDS));
		waitForText(dialog, "Abgeschlossen");
		// isDisplayable turns false once the window is disposed, so this checks that the dialog
		// was disposed, not just hidden.
		waitUntil(() -> !dialog.isDisplayable());
	}

	@Test
	void cancelInTheDialogCancelsTheServerJob() throws Exception
	{
		ProgressJob job = new ProgressJob(server, server.getConnectionSessions().get(0), null, null, "Rechnungslauf", 100, true, 100);
		CompletableFuture<ProgressOutcome> outcome = CompletableFuture.supplyAsync(() -> execute(job));

		ProgressDialog dialog = waitForDialog(job.getProgressId());
		waitForText(dialog, "Schritt 1 von 100");
		// doClick runs on the event thread through invokeAndWait, so the click's handler has run
		// before the test waits for the outcome.
		SwingUtilities.invokeAndWait(button(dialog, "Abbrechen")::doClick);

		// A CANCELED outcome within 5 seconds shows that the click in the dialog reached the job
		// on the server.
		assertEquals(ProgressOutcome.CANCELED, outcome.get(5, TimeUnit.SECONDS));
		assertTrue(dialog.getDetail().contains("Abbruch angefordert"));
		waitUntil(() -> !dialog.isDisplayable());
	}

	private static ProgressOutcome execute(ProgressJob job)
	{
		try
		{
			return job.execute();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static ProgressDialog waitForDialog(String progressId) throws Exception
	{
		// The condition fills found on the event thread; it is read here only after waitUntil has
		// returned, and get(0) takes the first match of that round.
		List<ProgressDialog> found = new ArrayList<>();
		waitUntil(() -> {
			for (Window window : Window.getWindows())
			{
				if (window instanceof ProgressDialog dialog && dialog.getProgressId().equals(progressId) && dialog.isShowing())
					found.add(dialog);
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static void waitForText(Container container, String text) throws Exception
	{
		waitUntil(() -> labels(container).contains(text));
	}

	private static List<String> labels(Container container)
	{
		List<String> labels = new ArrayList<>();
		// Recurses into every Container, so labels nested inside panels are collected too.
		for (Component child : container.getComponents())
		{
			if (child instanceof JLabel label)
				labels.add(label.getText());
			if (child instanceof Container inner)
				labels.addAll(labels(inner));
		}
		return labels;
	}

	private static AbstractButton button(Container container, String text)
	{
		for (Component child : container.getComponents())
		{
			// Depth-first: the first matching button wins, and null comes back when none matches.
			if (child instanceof AbstractButton button && text.equals(button.getText()))
				return button;
			if (child instanceof Container inner)
			{
				AbstractButton button = button(inner, text);
				if (button != null)
					return button;
			}
		}
		return null;
	}

	private interface Condition
	{
		boolean holds();
	}

	/**
	 * Checks the condition on the event thread until it holds (at most 10 s).
	 */
	private static void waitUntil(Condition condition) throws Exception
	{
		// The deadline is fixed once, before the first round; each round then checks the condition
		// before the time check, so a condition that becomes true right at the deadline still
		// passes.
		long end = System.currentTimeMillis() + 10000;
		// A one-element array carries the result out of the lambda, because a lambda cannot assign
		// a local variable.
		boolean[] holds = { false };
		while (true)
		{
			SwingUtilities.invokeAndWait(() -> holds[0] = condition.holds());
			if (holds[0])
				return;
			assertTrue(System.currentTimeMillis() < end, "Bedingung nicht erfüllt");
			// Between rounds the test thread sleeps for 20 ms, not the event thread, so the event
			// thread stays free to update the dialog.
			Thread.sleep(20);
		}
	}
}
