// Stands in for the maker's DMS server: its JSON-RPC provider of the ServerJobControlService (cancel a running progress job).
package de.bravania.stub.dmsserver;

import de.kfz3000.jgeneric.api.progress.ProgressCancelRequest;
import de.kfz3000.jgeneric.api.progress.ServerJobControlService;
import de.renvofen.jgeneric.RemoteException;

/**
 * Bricht einen laufenden {@link ProgressJob} ab, wenn der Benutzer im Fortschrittsdialog des Clients "Abbrechen" wählt.
 */
public class ServerJobControlServiceImpl implements ServerJobControlService
{
	@Override
	public void cancel(ProgressCancelRequest request) throws RemoteException
	{
		if (request == null || request.progressId() == null)
			throw new RemoteException(-32602, "Keine Fortschritts-ID angegeben");
		if (!ProgressJob.cancel(request.progressId(), request.reason()))
			throw new RemoteException("Kein abbrechbarer Auftrag mit der Fortschritts-ID " + request.progressId());
	}
}
