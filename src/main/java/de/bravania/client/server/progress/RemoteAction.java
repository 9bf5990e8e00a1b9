package de.bravania.client.server.progress;

import de.renvofen.jgeneric.RemoteException;

/**
 * Führt eine „remote“ Operation aus (z. B. cancel), darf aber Netzwerkfehler werfen.
 */
@FunctionalInterface
public interface RemoteAction {
    /**
     * ProgressDialog reports a thrown RemoteException in the detail text and does not propagate
     * it.
     */
    void execute() throws RemoteException;
}
