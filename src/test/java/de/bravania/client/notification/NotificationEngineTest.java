/*
 * Shows notifications through NotificationEngine and records their close events through a
 * CloseListener into a queue. One test lets a notification with a 300 ms timeout close by its
 * timer. The other vetoes the close in notificationClosing, then checks that the notification is
 * still displayed and that no close event was recorded. Each test is skipped when the system has
 * no display.
 */
package de.bravania.client.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.bravania.client.notification.CloseEvent.CloseOriginator;
import de.bravania.client.notification.NotificationEngine.NotificationType;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Needs a display (the build runs under xvfb-run). */
class NotificationEngineTest
{
	private final NotificationEngine	engine	= new NotificationEngine();

	@BeforeEach
	void needsDisplay()
	{
		// An assumption, not an assertion, so the tests are skipped rather than failed without a
		// display.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@Test
	void closesByItselfAfterTheTimeout() throws Exception
	{
		BlockingQueue<CloseOriginator> closed = new LinkedBlockingQueue<>();
		// 300 is the timeout passed to the engine, and poll below waits up to ten seconds for the
		// close event.
		Notification notification = engine.addNotification(NotificationType.Information, "Test", "Schließt gleich", 300, true, false);
		notification.addCloseListener(new Listener(closed, false));

		assertEquals(CloseOriginator.TIMER, closed.poll(10, TimeUnit.SECONDS));
		assertFalse(notification.isDisplayed());
	}

	@Test
	void vetoKeepsTheNotificationOpen() throws Exception
	{
		BlockingQueue<CloseOriginator> closed = new LinkedBlockingQueue<>();
		// The timeout is 0 here, so only the explicit close() call can try to close it.
		Notification notification = engine.addNotification(NotificationType.Warning, "Test", "Bleibt offen", 0, true, true);
		notification.addCloseListener(new Listener(closed, true));

		notification.close();
		// The empty task returns after the events already queued have run, so any close handling
		// posted by close() has finished before the checks.
		SwingUtilities.invokeAndWait(() -> {
		});

		assertTrue(notification.isDisplayed());
		assertTrue(closed.isEmpty());
	}

	private static class Listener implements CloseListener
	{
		private final BlockingQueue<CloseOriginator>	closed;
		private final boolean							veto;

		Listener(BlockingQueue<CloseOriginator> closed, boolean veto)
		{
			this.closed = closed;
			this.veto = veto;
		}

		@Override
		public void notificationClosing(CloseEvent event)
		{
			// The listener's veto flag is handed to comsumeEvent; in vetoKeepsTheNotificationOpen
			// it is true, and the notification stays open.
			event.comsumeEvent(veto);
		}

		@Override
		public void notificationClosed(CloseEvent event)
		{
			// Only closes that actually go through reach this method, and they are recorded with
			// their originator.
			closed.add(event.getCloseOriginator());
		}
	}
}
