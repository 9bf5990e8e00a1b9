package de.bravania.client.tools.updater.ui;

import de.bravania.client.ui.dialog.ButtonPanel;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.SwingUtilities;

/**
 * Schreibt die Ausgaben des Update-Vorgangs in das Protokoll des UpdaterPanel.
 */
public class UIUpdaterImpl implements UIUpdater
{
	private final UpdaterPanel	updaterPanel;
	private final ButtonPanel	buttonPanel;

	public UIUpdaterImpl(UpdaterPanel updaterPanel, ButtonPanel buttonPanel)
	{
		this.updaterPanel = updaterPanel;
		this.buttonPanel = buttonPanel;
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
}
