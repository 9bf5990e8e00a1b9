package de.kfz3000.jgeneric.api.progress;

import de.renvofen.jgeneric.RemoteException;

/**
 * Vom Server angebotener Dienst zur Steuerung eines laufenden Auftrags.
 */
public interface ServerJobControlService
{

	/**
	 * Bittet den Server, den Auftrag abzubrechen.
	 */
	public void cancel(ProgressCancelRequest request) throws RemoteException;

}
