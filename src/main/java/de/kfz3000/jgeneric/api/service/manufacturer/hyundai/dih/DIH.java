package de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih;

import de.kfz3000.jgeneric.api.CompanyCodeRequest;
import de.renvofen.jgeneric.RemoteException;

/**
 * Dienst des DMS-Servers fuer die Einstellungen der Hyundai-DIH-Schnittstelle
 */
public interface DIH
{
	/**
	 * Laedt die Einstellungen der Firma
	 */
	DIHProperties getProperties(CompanyCodeRequest request) throws RemoteException;

	/**
	 * Speichert die Einstellungen der Firma
	 */
	void setProperties(DIHProperties properties) throws RemoteException;
}
