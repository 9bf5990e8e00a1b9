package de.bravania.client.server;

import de.renvofen.commons.Utils;
import de.bravania.client.Client;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.notificationbar.ProgressNotificationPanel;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementiert die Standard-Datenübertragungsbenachrichtigung
 */
public class DefaultNotificationListener implements ChannelProgressListener {

	// Der Logger
	private static final Logger LOG = LoggerFactory.getLogger(DefaultNotificationListener.class);

	// Der Client
	private Client client;

	// Das Panel der Benachrichtigung
	private ProgressNotificationPanel panel;

	// Die Notification
	private Notification notification;

	// Anzahl der Schritte
	private int steps;

	// Schon beendet?
	private boolean closed = false;

	/**
	 * CTOR
	 */
	public DefaultNotificationListener(final Client client) {
		super();

		this.client = client;
		panel = new ProgressNotificationPanel();
		// The notification is added as soon as the listener is built, before any progress callback
		// arrives, so it shows even if startProgress is never called.
		notification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Dateiübertragung", panel, 0l, false, true);

	}

	/**
	 * @see de.bravania.client.server.ChannelProgressListener#startProgress(int, int)
	 */
	@Override
	public void startProgress(final int channelId, final int steps) {
		this.steps = steps;

		// Only the step count is stored on the calling thread; every panel change is queued to the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// closed is only set inside the end runnables on the event thread, so any update
				// queued after the end is dropped here.
				if (closed)
					return;	// Bereits beendet
				panel.getProgressBar().setIndeterminate(true);
				panel.getDescriptionLabel().setText("Vorbereiten");
			}
		});
	}

	/**
	 * @see de.bravania.client.server.ChannelProgressListener#setProgress(int, int, java.lang.String, boolean, long, long, long, java.lang.String)
	 */
	@Override
	public void setProgress(final int channelId, final int step, final String stepDescription, final boolean currentStepIndeterminate, final long currentStepMinimum, final long currentStepMaximum, final long currentStepValue, final String currentStepValueText) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int min = 0;
				int max = 0;
				int val = 0;
				// Die Progressbar kann nur int-Werte, daher zu große Werte herunterskalieren
				if (currentStepMaximum > Integer.MAX_VALUE) {
					// The progress bar takes int bounds, so large ranges share one divisor.
					// Example: maximum 5,000,000,000 gives faktor ceil(2.33) = 3 and max
					// 1,666,666,666. Minimum and value use the same divisor so the fill ratio
					// stays the same.
					long faktor = (long) Math.ceil(currentStepMaximum / (double) Integer.MAX_VALUE);
					min = (int) (currentStepMinimum / faktor);
					max = (int) (currentStepMaximum / faktor);
					val = (int) (currentStepValue / faktor);
				} else {
					min = (int) currentStepMinimum;
					max = (int) currentStepMaximum;
					val = (int) currentStepValue;
				}

				if (closed) return;	// Falls schon geschlossen
				panel.getDescriptionLabel().setText(stepDescription);
				panel.getProgressBar().setIndeterminate(currentStepIndeterminate);
				panel.getProgressBar().setMinimum(min);
				panel.getProgressBar().setMaximum(max);
				panel.getProgressBar().setValue(val);

				// Step 1 shows the caller's text, or a single space when it is null or empty. All
				// other steps show the value as byte counts.
				if (step == 1) {
					if (currentStepValueText != null && !"".equals(currentStepValueText))
						panel.getProgressBar().setString(currentStepValueText);
					else
						panel.getProgressBar().setString(" ");
				} else {
					// This uses the unscaled long values, so the text shows the real sizes even
					// when the bar was scaled down.
					panel.getProgressBar().setString(Utils.humanReadableByteCount(currentStepValue, true) + " / " + Utils.humanReadableByteCount(currentStepMaximum, true));
				}
			}
		});
	}

	/**
	 * @see de.bravania.client.server.ChannelProgressListener#endProgress(int, ChannelProgressListener.ProgressFault)
	 */
	@Override
	public void endProgress(final int channelId, final ProgressFault fault) {
		// The error is logged on the calling thread. The panel changes follow on the event thread.
		if (fault != null) {	// Fehlermeldung
			LOG.error("Ein Fehler trat beim Versenden von Daten auf: " + fault.getMessage());
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (closed) return;	// Schon beendet
					panel.getProgressBar().setIndeterminate(false);
					panel.getDescriptionLabel().setText("<html><body>" + Utils.escapeHTML(fault.getMessage()) + "</body></html>");
					notification.setIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
					notification.setCloseable(true);
					// Set last, so only the first end call changes the panel and later queued
					// updates are ignored.
					closed = true;
				}
			});
		} else {	// Ohne Fehlermeldung
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (closed) return;	// Schon beendet
					panel.getDescriptionLabel().setText("Transfer erfolgreich abgeschlossen!");
					panel.getProgressBar().setMinimum(0);
					panel.getProgressBar().setMaximum(1);
					panel.getProgressBar().setValue(1);
					panel.getProgressBar().setIndeterminate(false);
					panel.getProgressBar().setString("");
					notification.setCloseable(true);
					notification.setCloseTimer(-1L);
					closed = true;
				}
			});
		}
	}

}
