/*
 * Checks that a CountdownTimer for 61 seconds shows the remaining time as mm:ss on the button and
 * clicks it once when zero is reached.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class CountdownTimerTest
{

	@Test
	void countsDownOnTheButtonAndClicksItAtZero() throws Exception
	{
		JButton button = new JButton("Beenden (01:01)");
		AtomicInteger clicks = new AtomicInteger();
		button.addActionListener(e -> clicks.incrementAndGet());
		CountdownTimer timer = new CountdownTimer(button, 61);

		// After two runs the button shows 01:00, so each run removes one second from the displayed
		// time.
		timer.run();
		timer.run();
		// An empty task waits until everything queued earlier on the event thread has run, so the
		// button text and clicks are up to date.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Beenden (01:00)", button.getText());
		assertEquals(0, clicks.get());

		for (int i = 0; i < 60; i++)
		{
			timer.run();
		}
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Beenden (00:00)", button.getText());
		assertEquals(1, clicks.get());
	}
}
