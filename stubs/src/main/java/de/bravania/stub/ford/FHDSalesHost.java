// Stands in for the Ford OAuth server and the FHD Sales web service (https://login.ford-dealer.example/oauth2/token, https://fhdsales.ford-dealer.example/api).
package de.bravania.stub.ford;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unter /oauth2/token gibt es für client_id/client_secret ein Ford-Token (JWT, 1 Stunde). Mit ihm liefert /fhdsales/GetAuthURL
 * eine Anmeldeseite samt UUID; nach deren Aufruf (oder sofort, wenn autoApprove) liefert /fhdsales/GetToken?uuid= das
 * FHD-Sales-Token (JWT, 8 Stunden), sonst 202. Mit ihm beantworten /fhdsales/offers, /fhdsales/contracts, /fhdsales/customers
 * und /fhdsales/offers/{id}/sold die Anfragen aus einem kleinen Datenbestand (Kundennummer → Angebote, Verträge); ein falsches
 * Token ergibt 401.
 */
public class FHDSalesHost
{
	private final Algorithm					algorithm	= Algorithm.HMAC256(UUID.randomUUID().toString());
	private final String					clientId;
	private final String					clientSecret;
	private final boolean					autoApprove;
	private final Set<String>				approved	= ConcurrentHashMap.newKeySet();
	private final Map<Integer, String[]>	offers		= new ConcurrentHashMap<>();	// id → customerId, model, price
	private final Map<Integer, String[]>	contracts	= new ConcurrentHashMap<>();	// id → customerId, offerId, soldDate
	private final AtomicInteger				nextId		= new AtomicInteger(5000);
	private final HttpServer				server;

	/**
	 * @param port			0 für einen freien Port
	 * @param autoApprove	true: die Anmeldung im Web-Browser gilt als erfolgt
	 */
	public FHDSalesHost(int port, String clientId, String clientSecret, boolean autoApprove) throws IOException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.autoApprove = autoApprove;
		offers.put(4711, new String[] { "00000011168", "Ford Kuga ST-Line", "3899000" });
		offers.put(4712, new String[] { "00000011168", "Ford Puma Titanium", "2949000" });
		offers.put(4713, new String[] { "1861069", "Ford Focus Turnier", "3129000" });
		contracts.put(9001, new String[] { "1861069", "4700", "2026-11-02" });
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try (exchange)
			{
				handle(exchange);
			}
		});
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		if (path.equals("/oauth2/token"))
		{
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
					|| !"client_credentials".equals(form.get("grant_type")))
			{
				send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
				return;
			}
			send(exchange, 200, "application/json", "{\"access_token\":\"" + token("ford", 1) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		}
		else if (path.equals("/fhdsales/login"))
		{
			approved.add(query.getOrDefault("uuid", ""));
			send(exchange, 200, "text/html", "<html><body>Anmeldung bei FHD Sales erfolgreich</body></html>");
		}
		else if (path.equals("/fhdsales/GetAuthURL") || path.equals("/fhdsales/GetToken"))
		{
			if (!authorized(exchange, "ford"))
				return;
			if (path.endsWith("GetAuthURL"))
			{
				String uuid = UUID.randomUUID().toString();
				send(exchange, 200, "application/xml", "<AuthURLResult><URL>http://127.0.0.1:" + getPort() + "/fhdsales/login?uuid=" + uuid
						+ "</URL><UUID>" + uuid + "</UUID></AuthURLResult>");
			}
			else if (autoApprove || approved.contains(query.getOrDefault("uuid", "")))
				send(exchange, 200, "text/plain", token("fhdsales", 8));
			else
				send(exchange, 202, "text/plain", "");
		}
		else if (path.startsWith("/fhdsales/"))
		{
			if (authorized(exchange, "fhdsales"))
				fhdSales(exchange, path.substring("/fhdsales".length()), query);
		}
		else
			send(exchange, 404, "text/plain", "Unbekannter Pfad " + path);
	}

	private void fhdSales(HttpExchange exchange, String path, Map<String, String> query) throws IOException
	{
		String[] parts = path.split("/");
		if (path.equals("/offers") || path.equals("/contracts"))
		{
			boolean isOffers = path.equals("/offers");
			StringBuilder xml = new StringBuilder(isOffers ? "<Offers>" : "<Contracts>");
			(isOffers ? offers : contracts).forEach((id, values) -> {
				if (values[0].equals(query.get("customerId")))
					xml.append(isOffers ? offerXml(id, values) : contractXml(id, values));
			});
			send(exchange, 200, "application/xml", xml.append(isOffers ? "</Offers>" : "</Contracts>").toString());
		}
		else if (parts.length == 3 && parts[2].matches("\\d+") && (parts[1].equals("offers") || parts[1].equals("contracts")))
		{
			int id = Integer.parseInt(parts[2]);
			String[] values = (parts[1].equals("offers") ? offers : contracts).get(id);
			if (values == null)
				send(exchange, 404, "text/plain", "Nicht gefunden: " + path);
			else
				send(exchange, 200, "application/xml", parts[1].equals("offers") ? offerXml(id, values) : contractXml(id, values));
		}
		else if (path.equals("/customers") && "POST".equals(exchange.getRequestMethod()))
		{
			String customer = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			send(exchange, 200, "application/xml", "<InsertCustomerResult><CustomerId>" + nextId.incrementAndGet() + "</CustomerId><Length>"
					+ customer.length() + "</Length></InsertCustomerResult>");
		}
		else if (parts.length == 4 && parts[1].equals("offers") && parts[3].equals("sold") && "POST".equals(exchange.getRequestMethod()))
		{
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] offer = parts[2].matches("\\d+") ? offers.get(Integer.parseInt(parts[2])) : null;
			if (offer == null || !offer[0].equals(form.get("customerId")))
			{
				send(exchange, 404, "text/plain", "Kein Angebot " + parts[2] + " für Kunde " + form.get("customerId"));
				return;
			}
			int contractId = nextId.incrementAndGet();
			contracts.put(contractId, new String[] { offer[0], parts[2], form.getOrDefault("soldDate", "") });
			send(exchange, 200, "text/plain", String.valueOf(contractId));
		}
		else
			send(exchange, 404, "text/plain", "Unbekannter Pfad " + path);
	}

	private static String offerXml(int id, String[] values)
	{
		return "<Offer><OfferId>" + id + "</OfferId><CustomerId>" + values[0] + "</CustomerId><Model>" + values[1] + "</Model><Price>"
				+ values[2] + "</Price></Offer>";
	}

	private static String contractXml(int id, String[] values)
	{
		return "<Contract><ContractId>" + id + "</ContractId><CustomerId>" + values[0] + "</CustomerId><OfferId>" + values[1]
				+ "</OfferId><SoldDate>" + values[2] + "</SoldDate></Contract>";
	}

	private String token(String audience, int hours)
	{
		return JWT.create().withIssuer("ford-stand-in").withAudience(audience).withIssuedAt(Instant.now())
				.withExpiresAt(Instant.now().plus(hours, ChronoUnit.HOURS)).sign(algorithm);
	}

	/**
	 * Antwortet mit 401, wenn der Request kein gültiges Token für audience trägt.
	 */
	private boolean authorized(HttpExchange exchange, String audience) throws IOException
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		JWTVerifier verifier = JWT.require(algorithm).withIssuer("ford-stand-in").withAudience(audience).build();
		try
		{
			verifier.verify(header == null ? "" : header.replaceFirst("^Bearer ", ""));
			return true;
		}
		catch (JWTVerificationException e)
		{
			send(exchange, 401, "text/plain", "Ungültiges Token: " + e.getMessage());
			return false;
		}
	}

	private static Map<String, String> parse(String encoded)
	{
		Map<String, String> values = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String pair : encoded.split("&"))
			{
				int i = pair.indexOf('=');
				values.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/**
	 * Startet den Ersatz auf -Dford.port (37291) mit -Dford.client-id/-Dford.client-secret (dms/geheim); -Dford.auto-approve=true
	 * erspart die Anmeldeseite.
	 */
	public static void main(String[] args) throws IOException
	{
		FHDSalesHost host = new FHDSalesHost(Integer.getInteger("ford.port", 37291), System.getProperty("ford.client-id", "dms"),
				System.getProperty("ford.client-secret", "geheim"), Boolean.getBoolean("ford.auto-approve"));
		host.start();
		System.out.println("FHD Sales Ersatz auf http://127.0.0.1:" + host.getPort());
	}
}
