package de.kfz3000.jgeneric.api.service.manufacturer.hyundai;

import de.renvofen.jgeneric.RemoteException;

/**
 * Vom DMS-Server aufgerufener Dienst des Clients: Pruefung offener Hyundai-Serviceaktionen zu einer
 * VIN
 */
public interface ClaimService
{
	/**
	 * @param vin            die zu pruefende VIN
	 * @param auftrag        die Auftragsnummer
	 * @param displayControl Bit-Flags: 1 Fehler, 2 keine Treffer, 4 Treffer anzeigen
	 * @param sendResult     true, wenn das Ergebnis in den Auftrag geschrieben werden soll
	 */
	record CheckClaimsForVinRequest(String vin, int auftrag, int displayControl, boolean sendResult)
	{
	}

	void checkClaimsForVin(CheckClaimsForVinRequest request) throws RemoteException;
}
