package de.bravania.client;

import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Run every second: shows the remaining time on the button as "Beenden (mm:ss)" and clicks the
 * button when the time is up.
 */
public class CountdownTimer extends TimerTask
{
	private final JButton	button;
	private int				seconds;

	public CountdownTimer(JButton button, int seconds)
	{
		this.button = button;
		this.seconds = seconds;
	}

	@Override
	public void run()
	{
		final String text = String.format("Beenden (%02d:%02d)", seconds / 60, seconds % 60);
		if (seconds > 0)
		{
			seconds--;
			SwingUtilities.invokeLater(() -> button.setText(text));
		}
		else
		{
			cancel();
			SwingUtilities.invokeLater(() ->
			{
				button.setText(text);
				button.doClick();
			});
		}
	}
}
