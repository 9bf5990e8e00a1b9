/*
 * When the window is closing, this asks the updater engine to shut down, passing false. An
 * EngineException from the shutdown is only logged, so it does not reach the event dispatch thread
 * that delivers the window event.
 */
package de.bravania.client.tools.updater;

import de.bravania.client.EngineException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beendet das Update-System, wenn das Fenster geschlossen wird.
 */
public class MyWindowsListener extends WindowAdapter
{
	private static final Logger	LOG	= LoggerFactory.getLogger(MyWindowsListener.class);

	private final UpdaterEngine	engine;

	public MyWindowsListener(UpdaterEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		try
		{
			this.engine.shutdownEngine(false);
		}
		catch (EngineException e1)
		{
			LOG.error("Fehler beim Beenden des Update-Systems: " + e1.getLocalizedMessage(), e1);
		}
	}
}
