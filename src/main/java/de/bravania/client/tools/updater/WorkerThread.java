package de.bravania.client.tools.updater;

import de.bravania.client.tools.updater.state.UpdateStateListener.UpdateProcessState;
import de.bravania.client.tools.updater.state.UpdateStateModel;
import de.bravania.client.tools.updater.ui.UIUpdater;

import java.io.IOException;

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

	/**
	 * Meldet den Benutzer an, fragt nach einem anstehenden Update und spielt es ein, sobald der
	 * Benutzer es startet. Endet das Fenster vorher (die Verbindung ist geschlossen), endet auch
	 * der Vorgang.
	 */
	@Override
	public void run()
	{
		UIUpdater uiUpdater = this.stateModel.getUIUpdater();
		ServerConnection connection = this.stateModel.getServerConnection();
		try
		{
			connection.login(this.stateModel.getUser());
			uiUpdater.printlog("Angemeldet als " + this.stateModel.getUser().getKuerzel());
			String version = connection.getPendingUpdate();
			if (version == null)
			{
				uiUpdater.printlog("Es steht kein Update an");
				return;
			}
			uiUpdater.printlog("Update auf die Version " + version + " steht an: bitte mit \"Update starten\" einspielen");
			while (!uiUpdater.waitForUpdateStart(500))
			{
				if (!connection.isConnected())
					return;
			}
			this.stateModel.setCurrentState(UpdateProcessState.Processing);
			boolean finished = connection.runUpdate();
			this.stateModel.setCurrentState(finished ? UpdateProcessState.Finished : UpdateProcessState.Aboard);
		}
		catch (IOException | InterruptedException e)
		{
			uiUpdater.printlog("Fehler beim Update: " + e.getLocalizedMessage());
			uiUpdater.logException(e);
			this.stateModel.setCurrentState(UpdateProcessState.Aboard);
		}
	}
}
