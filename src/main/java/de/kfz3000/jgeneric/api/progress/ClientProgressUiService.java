package de.kfz3000.jgeneric.api.progress;

import de.renvofen.jgeneric.RemoteException;

/**
 * Vom Client angebotener Dienst, über den der Server den Fortschritt eines Auftrags anzeigt.
 */
public interface ClientProgressUiService
{

	public ProgressStartResponse start(ProgressStart start) throws RemoteException;

	public void update(ProgressUpdate update) throws RemoteException;

	public ProgressFinishResponse finish(ProgressFinish finish) throws RemoteException;

}
