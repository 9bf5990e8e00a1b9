package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.renvofen.jgeneric.RemoteException;

/**
 * Dienst des DMS-Servers fuer die Teilestammdaten der Hyundai-DIH-Schnittstelle
 */
public interface PartsMaster
{
	/**
	 * Fuehrt den initialen Export der Daten an IRIS fuer die Firma durch
	 */
	void doIRISInitialExport(CompanyCodeRequest request) throws RemoteException;
}
