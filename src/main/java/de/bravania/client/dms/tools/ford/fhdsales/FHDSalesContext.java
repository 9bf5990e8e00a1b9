package de.bravania.client.dms.tools.ford.fhdsales;

import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.tools.BearerTokenException;

import java.nio.file.Path;

/**
 * Zugang einer DMSSession zu FHD Sales. Die Antworten werden als Dateien im tmp-Verzeichnis der
 * DMS-Umgebung abgelegt, das DMS erhaelt nur deren Namen.
 */
public class FHDSalesContext {

	/** Die DMSSession, zu der der Kontext gehoert */
	private DMSSession dmsSession;

	public FHDSalesContext(DMSSession dmsSession) {
		this.dmsSession = dmsSession;
	}

	/** Fordert beim Benutzer eine neue Authentifikation bei FHD Sales an */
	public void requestNewToken() throws BearerTokenException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Path getOffersByCustomerId(String customerId) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Path getOfferByOfferId(int offerId) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Path getContractsByCustomerId(String customerId) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	public Path getContractByContractId(int contractId) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * @param fileName Name der Kundendaten-Datei im tmp-Verzeichnis der DMS-Umgebung
	 */
	public Path insertCustomer(String fileName) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	/**
	 * Meldet ein Angebot als verkauft
	 * 
	 * @return die Vertragsnummer
	 */
	public String offerSold(String offerId, String cdsUserId, String customerId, String soldDate,
			String valueHauspreis, String valueDiscBase, String valueDiscOpt, String valueTransport,
			String valueRegistration, String valueConfigIsNettoFlag, String valueUpfrontPaym,
			String valueUpfrontPaymIsNetto, String valueGWTreadeIn, String valueGWTreadInIsNetto,
			String valueTransferFee, String valueTransferFeeIsNetto) throws FHDSalesException {
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
