/*
 * Runs a nightly check at 22:00 local time that may close the client. InstallTask schedules the
 * first run on the shared timer from Utils, and each run schedules the next one before doing
 * anything else. A run gives up if any running DMS session has no program or any running
 * application blocks automated shutdown. Otherwise it shows a modal dialog on the Swing event
 * thread with a 30-minute countdown on the first button. The client is shut down only when the
 * first button ends up recorded as the clicked button; any other way out just logs that the user
 * cancelled.
 */
package de.bravania.client;

import de.bravania.client.dms.AbstractApplication;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LateNightShutdownTask extends TimerTask
{
	private static final Logger LOG = LoggerFactory
			.getLogger(LateNightShutdownTask.class);

	public static void InstallTask(Client client)
	{
		// Find the next 22:00 Uhr to start the task
		Calendar cal = Calendar.getInstance();
		// If it is already 22:00 or later, today's slot has passed, so the target moves to
		// tomorrow: at 23:15 the next run is tomorrow 22:00, at 21:59 it is today 22:00.
		if (cal.get(Calendar.HOUR_OF_DAY) >= 22)
		{
			// Calendar.add carries over month and year, so the 31st becomes the 1st of the next
			// month.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 22);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);

		// create the task
		Utils.getTimer().schedule(new LateNightShutdownTask(client),
				cal.getTime());
	}

	/**
	 * Same calculation as InstallTask, but called from run at 22:00, where the hour check always
	 * pushes the target to the next day. A new task instance is needed because a java.util.Timer
	 * does not accept a TimerTask that has already been scheduled.
	 */
	private static void RescheduleTask(Client client)
	{
		// Find the next 22:00 Uhr to start the task
		Calendar cal = Calendar.getInstance();
		if (cal.get(Calendar.HOUR_OF_DAY) >= 22)
		{
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 22);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 00);

		// create the task
		Utils.getTimer().schedule(new LateNightShutdownTask(client),
				cal.getTime());
	}

	private Client client;
	/**
	 * Written by the button listener and read after the modal dialog returns, both on the event
	 * thread. It is reset before each dialog, so a close that does not go through a button leaves
	 * it null and counts as a cancel.
	 */
	private JButton clickedButton = null;

	private LateNightShutdownTask(Client client)
	{
		this.client = client;
	}

	@Override
	public void run()
	{
		// Rescheduling comes first so the next night's check exists even when this run returns
		// early below.
		RescheduleTask(this.client);
		LOG.info("Automatischer nächtlicher Shutdown wird gestartet");
		Collection<DMSSession> sessions = this.client.getDMSEnvironment()
				.getRunningSessions();
		for (DMSSession dmsSession : sessions)
		{
			// A single session without a program stops the whole shutdown, not just the check of
			// that session.
			if (dmsSession.getProgram() == null)
			{
				LOG.info("Es läuft eine DMSSession ohne DMSProgramm. Shutdown kann nicht durchgeführt werden");
				return;
			}
			List<AbstractApplication> applications = dmsSession
					.getRunningApplications();
			for (AbstractApplication application : applications)
			{
				if (application.isBlockingAutomatedShutdown())
				{
					LOG.info("Es läuft ein blockierendes DMSProgramm ("
							+ application.getName()
							+ "). Shutdown kann nicht durchgeführt werden");
					return;
				}
			}
		}
		LOG.info("Shutdown kann durchgeführt werden. Beginne Sequenz.");
		// The dialog is built and shown on the event thread; the timer thread returns straight
		// away.
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				LateNightShutdownTask.this.clickedButton = null;
				final StandardDialog dialog = new StandardDialog();
				dialog.setMainIcon(IconUtils
						.loadIcon("/icons/48x48/status/dialog-information.png"));
				dialog.setTitle("Automatisches beenden der Anwendung");
				dialog.setHeaderTitle("Automatisches beenden nicht geschlossener Anwendungen");
				dialog.setModal(true);
				final JLabel message = new JLabel("<html><body>Um die nächtlich automatisch ablaufenden Prozesse nicht zu beeinträchtigen, werden Programme, welche unabsichtlich<br/>nicht geschlossen wurden, zu einer späten Uhrzeit automatisch geschlossen.<br/><br/>Sollte an diesem Programm noch jemand arbeiten, haben Sie die Möglichkeit diesen Prozess durch die Bestätigung des<br/>entsprechenden Buttons zu unterbrechen. Andernfalls wird nach Ablauf einer 30-Minuten-Frist das Programm automatisch beendet.<br/><br/>Sollten Sie diesen Prozess unterbrechen, erfolgt in den nächsten 24 Stunden keine weitere Benachrichtigung.</body></html>");
				dialog.setMainComponent(message);
				final ButtonPanel buttonPanel = new ButtonPanel();
				buttonPanel.getButton1().setText("Beenden (30:00)");
				buttonPanel.getButton1().setIcon(
						IconUtils
								.loadIcon("/icons/16x16/actions/dialog-ok.png"));
				buttonPanel.getButton1().setVisible(true);
				buttonPanel.getButton2()
						.setText(
								"<html><body><b>Ich arbeite noch! Programm nicht beenden!</b></body></html>");
				buttonPanel
						.getButton2()
						.setIcon(
								IconUtils
										.loadIcon("/icons/16x16/actions/dialog-cancel.png"));
				buttonPanel.getButton2().setVisible(true);
				buttonPanel.getButton1().requestFocusInWindow();
				// Both buttons share this listener: it records which button fired and disposes the
				// dialog, which ends the blocking setVisible call below.
				ActionListener listener = new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent e)
					{
						LateNightShutdownTask.this.clickedButton = (JButton) e
								.getSource();
						dialog.dispose();
					}
				};
				buttonPanel.getButton1().addActionListener(listener);
				buttonPanel.getButton2().addActionListener(listener);
				// 1800 seconds is the 30 minutes shown on the first button's label. It ticks every
				// 1000 ms on the shared timer, starting at once.
				CountdownTimer countdownTimer = new CountdownTimer(
						buttonPanel.getButton1(), 1800);
				Utils.getTimer().schedule(countdownTimer, 0L, 1000L);
				dialog.setButtonPanel(buttonPanel);
				dialog.pack();
				dialog.setLocationRelativeTo(null);
				// The dialog is modal, so this call blocks until it is disposed; the lines after
				// it run only once the dialog has closed.
				dialog.setVisible(true);
				// The countdown is stopped once the dialog has closed, whichever way it ended.
				countdownTimer.cancel();
				// Compared by identity with the first button; the second button or a null value
				// takes the cancel branch.
				if (LateNightShutdownTask.this.clickedButton == buttonPanel
						.getButton1())
				{
					LOG.info("Der Timer ist abgelaufen oder der Benutzer hat die Freigabe vorzeitig gegeben. Der Client wird herunter gefahren");
					((ClientImpl) LateNightShutdownTask.this.client)
							.shutdownLateNight();
				}
				else
				{
					LOG.info("Der Benutzer hat den Dialog abgebrochen.");
				}
			}
		});
	}
}
