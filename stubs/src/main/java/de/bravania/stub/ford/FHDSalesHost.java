// Stands in for the Ford OAuth server, the FHD Sales web service and the VLM service with its login (https://login.ford-dealer.example/oauth2/token, https://fhdsales.ford-dealer.example/api, https://login.superservice.com/api/v1/auth/login, https://menus-api-europe.superservice.com/ford-vlm/v1/vinLevelMenu/hierarchy).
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
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unter /oauth2/token gibt es für client_id/client_secret ein Ford-Token (JWT, 1 Stunde). Mit ihm liefert /fhdsales/GetAuthURL
 * eine Anmeldeseite samt UUID; nach deren Aufruf (oder sofort, wenn autoApprove) liefert /fhdsales/GetToken?uuid= das
 * FHD-Sales-Token (JWT, 8 Stunden), sonst 202. Mit ihm beantworten /fhdsales/offers, /fhdsales/contracts, /fhdsales/customers
 * und /fhdsales/offers/{id}/sold die Anfragen aus einem kleinen Datenbestand (Kundennummer → Angebote, Verträge); ein falsches
 * Token ergibt 401. /api/v1/auth/login gibt für den ifmAccessToken ein VLM-Token (1 Stunde), mit dem
 * /ford-vlm/v1/vinLevelMenu/hierarchy die Ebenen der Menüs aus {@link VLMMenus} liefert; Fehler kommen als {error, status, message}.
 */
public class FHDSalesHost
{
	private final Algorithm					algorithm	= Algorithm.HMAC256(UUID.randomUUID().toString());
	private final String					clientId;
	private final String					clientSecret;
	private final boolean					autoApprove;
	private final String					ifmAccessToken;
	private final Set<String>				approved	= ConcurrentHashMap.newKeySet();
	private final Map<Integer, String[]>	offers		= new ConcurrentHashMap<>();	// id → customerId, model, price
	private final Map<Integer, String[]>	contracts	= new ConcurrentHashMap<>();	// id → customerId, offerId, soldDate
	private final AtomicInteger				nextId		= new AtomicInteger(5000);
	private final HttpServer				server;

	/**
	 * @param port			0 für einen freien Port
	 * @param autoApprove	true: die Anmeldung im Web-Browser gilt als erfolgt
	 * @param ifmAccessToken	Der Schlüssel für die Anmeldung beim VLM-Dienst
	 */
	public FHDSalesHost(int port, String clientId, String clientSecret, boolean autoApprove, String ifmAccessToken) throws IOException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.autoApprove = autoApprove;
		this.ifmAccessToken = ifmAccessToken;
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
			// Client credentials are read only from the form body. An HTTP Basic Authorization
			// header is ignored here, although RFC 6749 requires token endpoints to accept it from
			// clients that have a password.
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A wrong grant_type gets the same 401 invalid_client as wrong credentials. RFC 6749
			// instead answers an unsupported grant type with 400 and unsupported_grant_type.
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
		else if (path.equals("/api/v1/auth/login"))
		{
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if (ifmAccessToken.equals(form.get("ifmAccessToken")))
				send(exchange, 200, "application/json", new JSONObject().put("accessToken", "Bearer " + token("vlm", 1)).put("expiresInSeconds", 3600).toString());
			else
				sendError(exchange, 401, "Unauthorized", "Unbekannter ifmAccessToken");
		}
		else if (path.equals("/ford-vlm/v1/vinLevelMenu/hierarchy"))
		{
			if (!authorized(exchange, "vlm"))
				return;
			try
			{
				send(exchange, 200, "application/json", VLMMenus.hierarchy(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString());
			}
			catch (IllegalArgumentException | JSONException e)
			{
				sendError(exchange, 400, "Bad Request", e.getMessage());
			}
			catch (NoSuchElementException e)
			{
				sendError(exchange, 404, "Not Found", e.getMessage());
			}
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

	private static void sendError(HttpExchange exchange, int status, String error, String message) throws IOException
	{
		send(exchange, status, "application/json", new JSONObject().put("error", error).put("status", status).put("message", message).toString());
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
	 * erspart die Anmeldeseite; -Dford.vlm.ifm-access-token (ifm-geheim) ist der Schlüssel für den VLM-Dienst.
	 */
	public static void main(String[] args) throws IOException
	{
		FHDSalesHost host = new FHDSalesHost(Integer.getInteger("ford.port", 37291), System.getProperty("ford.client-id", "dms"),
				System.getProperty("ford.client-secret", "geheim"), Boolean.getBoolean("ford.auto-approve"),
				System.getProperty("ford.vlm.ifm-access-token", "ifm-geheim"));
		host.start();
		System.out.println("FHD Sales Ersatz auf http://127.0.0.1:" + host.getPort());
	}
}
