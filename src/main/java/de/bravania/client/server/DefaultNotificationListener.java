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
 * Vordefinierte Notification fuer einen Channel
 * Implementiert die Standard-Datenübertragungsbenachrichtigung
 * 
 */
public class DefaultNotificationListener implements ChannelProgressListener {
	private final static Logger LOG = LoggerFactory.getLogger(DefaultNotificationListener.class);

	private Client client;
	private ProgressNotificationPanel panel; // UI-Panel innerhalb einer Notification
	private Notification notification;
	private int steps;
	private boolean closed = false;

	/**
	 * The notification is added as soon as the listener is built, before any progress arrives.
	 * It shows even if startProgress is never called.
	 */
	public DefaultNotificationListener(Client client) {
		this.client = client;

		// Erzeuge ProgressNotificationPanel (UI)
		panel = new ProgressNotificationPanel();

		// Erzeuge eine neue Notification
		notification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Datei\u00fcbertragung", panel, 0L, false,
				true);
	}

	@Override
	public void startProgress(int channelId, int steps) {
		this.steps = steps;
		// Only the step count is stored on the calling thread; every panel change is queued to the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Every runnable checks closed on the event thread. Once an end runnable has set
				// it, later progress updates are dropped, so the final text and icon stay.
				if (closed)
					return;

				panel.getProgressBar().setIndeterminate(true);
				panel.getDescriptionLabel().setText("Vorbereiten");
			}
		});
	}

	@Override
	public void setProgress(int channelId, final int step, final String stepDescription, final boolean currentStepIndeterminate, final long currentStepMinimum, final long currentStepMaximum, final long currentStepValue, final String currentStepValueText) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Die Fortschrittsanzeige arbeitet nur mit int-Werten, daher werden Werte
				// oberhalb von Integer.MAX_VALUE mit einem Faktor herunterskaliert

				int min = 0;
				int max = 0;
				int val = 0;

				// The progress bar only takes int values, so a long range is divided by one common
				// factor. Example: maximum 5,000,000,000 gives factor ceil(5,000,000,000 /
				// 2,147,483,647) = 3. The maximum becomes 1,666,666,666 and a value of
				// 3,000,000,000 becomes 1,000,000,000. Rounding the factor up keeps the scaled
				// maximum within int range.
				// Minimum and value use the same divisor so the fill ratio stays the same.
				if (currentStepMaximum > Integer.MAX_VALUE) {
					long faktor = (long) Math.ceil(currentStepMaximum / ((double) Integer.MAX_VALUE));
					min = (int) (currentStepMinimum / faktor);
					max = (int) (currentStepMaximum / faktor);
					val = (int) (currentStepValue / faktor);
				} else {
					min = (int) currentStepMinimum;
					max = (int) currentStepMaximum;
					val = (int) currentStepValue;
				}

				if (closed)
					return;
				panel.getDescriptionLabel().setText(stepDescription);
				panel.getProgressBar().setIndeterminate(currentStepIndeterminate);
				panel.getProgressBar().setMinimum(min);
				panel.getProgressBar().setMaximum(max);
				panel.getProgressBar().setValue(val);

				if (step == 1) {
					// Bei Schritt 1 wird der mitgelieferte Text angezeigt
					if (currentStepValueText != null && !"".equals(currentStepValueText))
						panel.getProgressBar().setString(currentStepValueText);
					else
						panel.getProgressBar().setString(" ");
				} else {
					// Sonst wird die Anzahl der übertragenen Bytes angezeigt
					// This uses the unscaled long values, so the text shows the real sizes even
					// when the bar was scaled down.
					panel.getProgressBar().setString(Utils.humanReadableByteCount(currentStepValue, true) + " / " + Utils.humanReadableByteCount(currentStepMaximum, true));
				}
			}
		});
	}

	@Override
	public void endProgress(int channelId, final ProgressFault fault) {
		// The error is logged on the calling thread. The panel changes follow on the event thread.
		if (fault != null) {
			LOG.error("Ein Fehler trat beim Versenden von Daten auf: " + fault.getMessage());
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Runnables run in queue order, so progress queued before endProgress is shown
					// first. Only the first end runnable to run changes the panel.
					if (closed)
						return;
					panel.getProgressBar().setIndeterminate(false);
					// The label renders this text as HTML, so the fault message is escaped to keep
					// it from being read as markup.
					panel.getDescriptionLabel().setText("<html><body>" + Utils.escapeHTML(fault.getMessage()) + "</body></html>");
					notification.setIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
					notification.setCloseable(true);
					closed = true;
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (closed)
						return;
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
