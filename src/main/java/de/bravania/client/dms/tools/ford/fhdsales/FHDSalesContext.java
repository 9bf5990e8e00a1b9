/*
 * Gives a DMS session access to a remote sales web service over HTTP. Every query or update goes
 * through call, which adds an XML Accept header and a bearer token from BearerTokenRequestor,
 * reads the whole body and rejects any status other than 200. Responses the DMS needs as documents
 * are written by writeToTmp into new .xml files in the session's tmp directory, and only their
 * paths are returned. The base URL and the token settings come from the client configuration, and
 * requestNewToken replaces the token requestor.
 */
package de.bravania.client.dms.tools.ford.fhdsales;

import de.bravania.client.ClientImpl;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.client.tools.RequestWithTimeouts;
import de.renvofen.commons.config.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.hc.client5.http.fluent.Form;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Zugang einer DMSSession zu FHD Sales. Die Antworten werden als Dateien im tmp-Verzeichnis der
 * DMS-Umgebung abgelegt, das DMS erhaelt nur deren Namen.
 */
public class FHDSalesContext {

	/** Die DMSSession, zu der der Kontext gehoert */
	private DMSSession dmsSession;

	/**
	 * Replaced by requestNewToken. call reads this field on each request, so it uses whichever
	 * requestor is current at that time.
	 */
	private BearerTokenRequestor bearerTokenRequestor;
	private String fhdSalesUrl;

	public FHDSalesContext(DMSSession dmsSession) {
		this.dmsSession = dmsSession;
		this.fhdSalesUrl = ClientImpl.getInstance().getConfig().getString("ford.fhdsales.url", "https://fhdsales.ford-dealer.example/api");
		// fhdSalesUrl must already be set here, because the requestor receives it as its last
		// argument.
		this.bearerTokenRequestor = createBearerTokenRequestor();
	}

	private BearerTokenRequestor createBearerTokenRequestor() {
		Config config = ClientImpl.getInstance().getConfig();
		return new BearerTokenRequestor(
				config.getString("ford.auth.url", "https://login.ford-dealer.example/oauth2/token"),
				config.getString("ford.auth.client-id", ""),
				config.getString("ford.auth.client-secret", ""),
				config.getString("ford.auth.resource", "urn:fhdsales"),
				fhdSalesUrl);
	}

	/** Fordert beim Benutzer eine neue Authentifikation bei FHD Sales an */
	public void requestNewToken() throws BearerTokenException {
		// The old requestor is discarded. Fetching a token right away makes the authentication
		// happen now instead of on the next request.
		bearerTokenRequestor = createBearerTokenRequestor();
		bearerTokenRequestor.getFHDBearerToken();
	}

	public Path getOffersByCustomerId(String customerId) throws FHDSalesException {
		// Query values are URL-encoded as UTF-8, e.g. the customer id 'A B&C' is sent as
		// 'A+B%26C'. Numeric ids go into the path as they are.
		return writeToTmp("fhdOffers_", call(RequestWithTimeouts.get(fhdSalesUrl + "/offers?customerId=" + encode(customerId))));
	}

	public Path getOfferByOfferId(int offerId) throws FHDSalesException {
		return writeToTmp("fhdOffer_", call(RequestWithTimeouts.get(fhdSalesUrl + "/offers/" + offerId)));
	}

	public Path getContractsByCustomerId(String customerId) throws FHDSalesException {
		return writeToTmp("fhdContracts_", call(RequestWithTimeouts.get(fhdSalesUrl + "/contracts?customerId=" + encode(customerId))));
	}

	public Path getContractByContractId(int contractId) throws FHDSalesException {
		return writeToTmp("fhdContract_", call(RequestWithTimeouts.get(fhdSalesUrl + "/contracts/" + contractId)));
	}

	/**
	 * @param fileName Name der Kundendaten-Datei im tmp-Verzeichnis der DMS-Umgebung
	 */
	public Path insertCustomer(String fileName) throws FHDSalesException {
		byte[] customer;
		try {
			// The file name is resolved against the session's tmp directory, the same directory
			// writeToTmp writes to. The DMS therefore exchanges data in both directions through
			// that directory.
			customer = Files.readAllBytes(dmsSession.getDMSEnvironment().getTmpPath().toPath().resolve(fileName));
		} catch (IOException e) {
			throw new FHDSalesException("Die Kundendaten-Datei " + fileName + " konnte nicht gelesen werden", e);
		}
		// The raw bytes are posted as XML, and the service's answer is stored like the query
		// results.
		return writeToTmp("fhdCustomer_", call(RequestWithTimeouts.post(fhdSalesUrl + "/customers")
				.bodyByteArray(customer, ContentType.APPLICATION_XML)));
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
		Form form = Form.form()
				.add("cdsUserId", cdsUserId)
				.add("customerId", customerId)
				.add("soldDate", soldDate)
				.add("valueHauspreis", valueHauspreis)
				.add("valueDiscBase", valueDiscBase)
				.add("valueDiscOpt", valueDiscOpt)
				.add("valueTransport", valueTransport)
				.add("valueRegistration", valueRegistration)
				.add("valueConfigIsNettoFlag", valueConfigIsNettoFlag)
				.add("valueUpfrontPaym", valueUpfrontPaym)
				.add("valueUpfrontPaymIsNetto", valueUpfrontPaymIsNetto)
				.add("valueGWTreadeIn", valueGWTreadeIn)
				.add("valueGWTreadInIsNetto", valueGWTreadInIsNetto)
				.add("valueTransferFee", valueTransferFee)
				.add("valueTransferFeeIsNetto", valueTransferFeeIsNetto);
		// The offer id goes into the path, so it is encoded, and the form fields are sent as
		// UTF-8. The answer is not written to a file but returned as text with surrounding
		// whitespace trimmed, e.g. '4711\n' becomes '4711'.
		byte[] contractNumber = call(RequestWithTimeouts.post(fhdSalesUrl + "/offers/" + encode(offerId) + "/sold")
				.bodyForm(form.build(), StandardCharsets.UTF_8));
		return new String(contractNumber, StandardCharsets.UTF_8).trim();
	}

	/**
	 * Fuehrt den Request mit dem FHD-Sales-Token aus.
	 * 
	 * @return der Inhalt der Antwort
	 */
	private byte[] call(Request request) throws FHDSalesException {
		try {
			// The token is fetched before each request, so a token failure ends the call as an
			// FHDSalesException before anything is sent.
			request.addHeader("Accept", "application/xml")
					.addHeader("Authorization", "Bearer " + bearerTokenRequestor.getFHDBearerToken().getToken());
			try (ClassicHttpResponse response = (ClassicHttpResponse) request.execute().returnResponse()) {
				// The body is read before the status check so the service's error text can go into
				// the message. A missing body becomes an empty array, e.g. a 200 without a body
				// returns zero bytes.
				byte[] content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
				if (response.getCode() != HttpStatus.SC_OK) {
					throw new FHDSalesException(String.format("FHD Sales meldete den HTTP-Fehler %d: %s", response.getCode(),
							new String(content, StandardCharsets.UTF_8)));
				}
				return content;
			}
		} catch (BearerTokenException e) {
			throw new FHDSalesException("Kein gültiges FHD-Sales-Token: " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new FHDSalesException("Kommunikationsfehler mit FHD Sales", e);
		}
	}

	private Path writeToTmp(String prefix, byte[] content) throws FHDSalesException {
		try {
			// createTempFile gives each response a new unique name with the given prefix and the
			// .xml suffix, so repeated calls do not overwrite earlier files.
			Path path = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), prefix, ".xml");
			Files.write(path, content);
			return path;
		} catch (IOException e) {
			throw new FHDSalesException("Die Antwort von FHD Sales konnte nicht gespeichert werden", e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
