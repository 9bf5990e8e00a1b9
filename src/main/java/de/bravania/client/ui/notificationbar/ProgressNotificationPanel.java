/*
 * Content panel for a progress notification: a description label sits above a progress bar that
 * paints its own text. Callers update both through the getters.
 */
package de.bravania.client.ui.notificationbar;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Content of a notification showing a progress: description above a progress bar with text.
 */
public class ProgressNotificationPanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	public ProgressNotificationPanel()
	{
		initComponents();
	}

	public JProgressBar getProgressBar()
	{
		return progressBar;
	}

	public JLabel getDescriptionLabel()
	{
		return descriptionLabel;
	}

	private void initComponents()
	{
		// The single space gives the label one line of height from the start, so the bar does not
		// shift down when the first description arrives.
		descriptionLabel = new JLabel(" ");
		progressBar = new JProgressBar();

		//======== this ========
		setOpaque(false);
		// The panel is non-opaque, so the notification's own background shows through.
		setLayout(new BorderLayout(5, 5));
		add(descriptionLabel, BorderLayout.NORTH);

		//---- progressBar ----
		progressBar.setStringPainted(true);
		add(progressBar, BorderLayout.CENTER);
	}

	private JLabel			descriptionLabel;
	private JProgressBar	progressBar;
}
