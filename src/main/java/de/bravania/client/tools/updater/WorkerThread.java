package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.state.UpdateStateModel;

/**
 * Führt den Update-Vorgang im Hintergrund aus und meldet die Zustände an das Modell.
 */
public class WorkerThread extends Thread
{
	private final UpdateStateModel	stateModel;

	public WorkerThread(UpdateStateModel stateModel)
	{
		super("Update-Worker");
		this.stateModel = stateModel;
	}

	@Override
	public void run()
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
