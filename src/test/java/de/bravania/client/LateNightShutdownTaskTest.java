/*
 * Checks the 22:00 shutdown dialog: the default time zone is shifted so the local clock reads
 * 21:59:58 while LateNightShutdownTask.InstallTask runs, then restored. The test waits for the
 * dialog titled "Automatisches beenden der Anwendung", expects its "Beenden" countdown to start
 * near thirty minutes and then clicks "Ich arbeite noch!", after which the dialog must hide and
 * the countdown must stop.
 */
package de.bravania.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bravania.client.dms.DMSEnvironment;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Optional;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LateNightShutdownTaskTest
{

	@Test
	void at22OClockTheDialogCountsDownAndIchArbeiteNochKeepsTheClient() throws Exception
	{
		// The client offers only getDMSEnvironment; any other call fails with an AssertionError.
		DMSEnvironment dmsEnvironment = new DMSEnvironment(CobolEnvironmentType.ISCobol, new File("."), new File("iscobol.properties"));
		Client client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] { Client.class }, (proxy, method, args) -> {
			if (method.getName().equals("getDMSEnvironment"))
			{
				return dmsEnvironment;
			}
			throw new AssertionError("Unerwarteter Aufruf: " + method);
		});
		// die Uhr der VM auf 21:59:58 stellen
		long millisOfDay = TimeUnit.DAYS.toMillis(1);
		// Offset making local time 22:00 minus 2 s: at 10:00:00 UTC, 22 h − 2 s − 10 h = 11:59:58,
		// so the zone becomes UTC+11:59:58.
		long offset = Math.floorMod(TimeUnit.HOURS.toMillis(22) - 2000L - LocalTime.now(ZoneOffset.UTC).toNanoOfDay() / 1000000L, millisOfDay);
		TimeZone timeZone = TimeZone.getDefault();
		// Offsets over half a day are taken a day lower: at 23:00 UTC the raw 22:59:58 becomes
		// −1:00:02, again giving local 21:59:58.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > millisOfDay / 2 ? offset - millisOfDay : offset), "Test"));
		try
		{
			LateNightShutdownTask.InstallTask(client);
		}
		finally
		{
			// The original zone returns as soon as InstallTask returns.
			TimeZone.setDefault(timeZone);
		}

		JDialog dialog = null;
		// Polls up to 100 × 100 ms = 10 s for the showing dialog with that title.
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(100);
			dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof Dialog d && "Automatisches beenden der Anwendung".equals(d.getTitle()))
					.findFirst().orElse(null);
		}
		assertTrue(dialog != null);
		Thread.sleep(2500);
		JButton beenden = findButton(dialog, "Beenden (").get();
		// 2.5 s after 22:00 the text must begin with "29:5", between 29:50 and 29:59 remaining.
		assertTrue(beenden.getText().startsWith("Beenden (29:5"), beenden.getText());

		JButton ichArbeiteNoch = findButton(dialog, "Ich arbeite noch!").get();
		SwingUtilities.invokeAndWait(ichArbeiteNoch::doClick);
		assertFalse(dialog.isShowing());
		String text = beenden.getText();
		Thread.sleep(1500);
		// 1.5 s after the click the text is unchanged, so the countdown no longer ticks.
		assertEquals(text, beenden.getText());
	}

	/**
	 * Depth-first search returning the first JButton whose text contains the given string.
	 */
	private static Optional<JButton> findButton(Container container, String text)
	{
		for (Component component : container.getComponents())
		{
			if (component instanceof JButton button && button.getText().contains(text))
			{
				return Optional.of(button);
			}
			if (component instanceof Container child)
			{
				Optional<JButton> found = findButton(child, text);
				if (found.isPresent())
				{
					return found;
				}
			}
		}
		return Optional.empty();
	}
}
