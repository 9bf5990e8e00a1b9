package de.bravania.client.tools.updater.ui;

import de.bravania.client.ui.dialog.ButtonPanel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Schreibt die Ausgaben des Update-Vorgangs in das Protokoll des UpdaterPanel.
 */
public class UIUpdaterImpl implements UIUpdater
{
	private final UpdaterPanel	updaterPanel;
	private final ButtonPanel	buttonPanel;
	private final CountDownLatch	updateStarted	= new CountDownLatch(1);

	/**
	 * Verbindet "Update starten" (button1) mit dem Start des Updates; freigegeben wird er erst in waitForUpdateStart.
	 */
	public UIUpdaterImpl(UpdaterPanel updaterPanel, ButtonPanel buttonPanel)
	{
		this.updaterPanel = updaterPanel;
		this.buttonPanel = buttonPanel;
		this.buttonPanel.getButton1().addActionListener(e -> {
			this.buttonPanel.getButton1().setEnabled(false);
			this.updateStarted.countDown();
		});
	}

	/**
	 * Hängt die Meldung als eigene Zeile an. Kann aus jedem Thread aufgerufen werden.
	 */
	@Override
	public void printlog(final String message)
	{
		SwingUtilities.invokeLater(() -> this.updaterPanel.getLogArea().append(message + "\n"));
	}

	@Override
	public void logException(Exception e)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		printlog(writer.toString());
	}

	@Override
	public boolean waitForUpdateStart(long millis) throws InterruptedException
	{
		SwingUtilities.invokeLater(() -> this.buttonPanel.getButton1().setEnabled(this.updateStarted.getCount() > 0));
		return this.updateStarted.await(millis, TimeUnit.MILLISECONDS);
	}
}
