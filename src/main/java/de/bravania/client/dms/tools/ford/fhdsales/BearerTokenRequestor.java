package de.bravania.client.dms.tools.ford.fhdsales;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.renvofen.commons.DateUtils;
import de.kfz3000.globals.utils.Utils;
import de.bravania.client.ClientImpl;
import de.bravania.client.ConfigParameter;
import de.bravania.client.notification.Notification;
import de.bravania.client.tools.BearerToken;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.client.tools.RequestWithTimeouts;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.client5.http.fluent.Form;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Die Klasse holt zuerst ein Ford-Token und lässt den Benutzer sich danach
 * im Web-Browser beim FHD Sales authentifizieren. Der Benutzer wird dabei mit
 * einem Dialog und einer Benachrichtigung (siehe {@link Notification}) über
 * den Fortschritt informiert. Auf die erfolgreiche Authentifikation wird bis
 * zu einer Minute gewartet.
 */
class BearerTokenRequestor {

	private static final Logger LOG = LoggerFactory.getLogger(BearerTokenRequestor.class);

	private BearerToken fordBearerToken; // Ford BearerToken
	private BearerToken fhdBearerToken; // FHD Sales Token

	private Timer timer; // für die Fortschrittsanzeige in der Notification
	
	private TimerTask task = null;
	private Notification notification = null;

	public interface BearerTokenListener {
		void bearerTokenRenewed(BearerToken token);
	}

	/**
	 * Copy-on-write lets listeners register or unregister while fireNewToken is iterating. The
	 * loop runs over a snapshot.
	 */
	private List<BearerTokenListener> bearerTokenListeners = new CopyOnWriteArrayList<>();
	private String fordAuthUrl;
	private String fordAuthClientID;
	private String fordAuthClientSecret;
	private String fordAuthResource;
	private String fhdSalesUrl;
	
	public BearerTokenRequestor(
			String fordAuthUrl,
			String fordAuthClientID,
			String fordAuthClientSecret,
			String fordAuthResource,
			String fhdSalesUrl) {
		this.fordAuthUrl = fordAuthUrl;
		this.fordAuthClientID = fordAuthClientID;
		this.fordAuthClientSecret = fordAuthClientSecret;
		this.fordAuthResource = fordAuthResource;
		this.fhdSalesUrl = fhdSalesUrl;
		// A daemon timer, so the progress tasks never keep the JVM alive.
		this.timer = new Timer(true);
	}

	/**
	 * Ein registrierter Listener wird bei neuen/erneuerten Tokens informiert.
	 * Ein erneuerter Token beinhaltet ein verlängertes Ablaufdatum.
	 * 
	 * @param listener der Listener, der Änderungen im Token mitbekommen
	 *                 möchte
	 */
	public void addBearerTokenListener(BearerTokenListener listener) {
		// Compares by identity, so two distinct but equal listeners are both registered.
		// removeBearerTokenListener removes by equals.
		boolean isAlreadyRegistered = false;
		for (BearerTokenListener l : bearerTokenListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}
		if (!isAlreadyRegistered) {
			bearerTokenListeners.add(listener);
		}
	}

	/**
	 * Der Listener möchte keine Token-Änderungen mehr mitbekommen.
	 * 
	 * @param listener der Listener, der sich abmelden möchte
	 */
	public void removeBearerTokenListener(BearerTokenListener listener) {
		bearerTokenListeners.remove(listener);
	}

	private void fireNewToken(BearerToken token) {
		// Listeners are called through Utils.execute rather than directly inside the polling loop.
		Utils.execute(() -> {
			for (BearerTokenListener listener : bearerTokenListeners) {
				listener.bearerTokenRenewed(token);
			}
		});
	}

	/**
	 * Liefert ein gültiges FHD-Sales-Bearer-Token. Ist keines vorhanden oder muss
	 * es erneuert werden, wird der Benutzer zur Authentifikation aufgefordert.
	 * 
	 * @return ein FHD-Sales-BearerToken.
	 * @throws BearerTokenException im Fehlerfall (z.B. keine
	 *                                                   Verbindung, etc.)
	 */
	public BearerToken getFHDBearerToken() throws BearerTokenException {
		if (fhdBearerToken == null || fhdBearerToken.mustBeRenewed()) {
			// Cleared first, so the finally block and the polling loop below treat any failure
			// before a new token arrives as "no token".
			fhdBearerToken = null;
			try {
				// Erst das Ford-Token holen
				BearerToken fordBearerToken = requestFordBearerToken();

				// Und jetzt den Benutzer über den Ablauf der Authentifikation informieren
				UIUtils.showApproveableMessageDialog(
						null, 
						"Nach Bestätigung dieser Meldung werden Sie aufgefordert sich beim FHD Sales zu authentifizieren.\n"
						+ "Nach der erfolgreichen Authentifikation ist die Schnittstelle betriebsbereit.\n\n"
						+ "Diese Art der Authentifikation muss nach jedem Start erneut durchgeführt werden.",
						"FHD Sales Benutzerauthentifikation", 
						2, 
						ConfigParameter.User.APPROVEMSG_MESSSAG_FORD_FHDSALES_USERAUTH_HOWTO, 
						UIUtils.ApproveTarget.USER
				);
				
			    // Jetzt eine Notification über den Verbindungsaufbau anzeigen
				notification = ClientImpl.getInstance().getNotificationEngine()
						.addNotification(
								IconUtils.loadIcon("/icons/Basic/48x48/clock-user.png"), 
								"FHD Sales Authentifikation", 
								"Verbindungsaufbau mit FHD Sales", 
								0L,
								false
								);

				// The anonymous TimerTask needs an effectively final reference, and the field
				// itself is reset to null in the finally block.
				Notification localNotification = notification; // Für inner class dieselben
				task = new TimerTask() {
					int ticks = 0;

					@Override
					public void run() {
						// Cycles the dots as 1, 2, 3, 1, ... every 500 ms.
						if (ticks == 3) {
							ticks = 0;
						}
						ticks++;
						localNotification.setMessage("Verbindungsaufbau mit FHD Sales" + ".".repeat(ticks));
					}
				};
				this.timer.scheduleAtFixedRate(task, 500, 500);

				// Verbindungsaufbau mit dem Server und Abholen der URL, sowie der UUID
				String url = null;
				String uuid = null;
				Request httpRequest = RequestWithTimeouts
						.get(fhdSalesUrl + "/GetAuthURL")
						.addHeader("Accept", "application/xml")
						.addHeader("Authorization", "Bearer " + fordBearerToken.getToken());

				// The response is closed by try-with-resources on every path, including the
				// exceptions thrown inside.
				try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
					int statusCode = response.getCode();
					String detailedResponse = null;
					if (statusCode != HttpStatus.SC_OK) {

						// Detaillierte Fehlermeldung auswerten
						HttpEntity entity = response.getEntity();
						Content content = new Content(EntityUtils.toByteArray(entity),
								ContentType.parse(entity.getContentType()));
						detailedResponse = content.asString();
						throw new IOException("Der Server meldete einen Fehler mit folgendem Inhalt:\n" + detailedResponse);
					}
					// Kein Fehler -> Antwort auswerten
					HttpEntity entity = response.getEntity();
					Content content = new Content(EntityUtils.toByteArray(entity),
							ContentType.parse(entity.getContentType()));
					detailedResponse = content.asString();
					LOG.debug(detailedResponse);

					// Jetzt die Informationen aus dem XML extrahieren
					DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
					// Any document with a DOCTYPE makes the parse fail, so DTDs and external
					// entities in the server response are never processed.
					documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
					Document document = documentBuilder.parse(new InputSource(new StringReader(detailedResponse)));
					document.getDocumentElement().normalize();

					// Es müssen nun die Felder URL und UUID ausgelesen werden
					Element root = document.getDocumentElement();
					// The root element must be exactly AuthURLResult. Anything else is rejected
					// together with the full response text.
					if (!"AuthURLResult".equals(root.getNodeName())) {
						throw new IOException("Der vom Server gemeldete Response entspricht nicht den Erwartungen:\n"
								+ detailedResponse);
					}

					// Feld URL vorhanden?
					NodeList nodeList = root.getElementsByTagName("URL");
					// getElementsByTagName searches all descendants. A missing URL element is
					// rejected, and so is a repeated one anywhere in the tree.
					if (nodeList.getLength() != 1) {
						throw new IOException(
								"Der vom Server gemeldete Response enthielt keine oder mehrere URL(s):\n"
										+ detailedResponse);
					}
					url = nodeList.item(0).getTextContent();

					// Feld UUID vorhanden?
					nodeList = root.getElementsByTagName("UUID");
					if (nodeList.getLength() != 1) {
						throw new IOException(
								"Der vom Server gemeldete Response enthielt keine oder mehrere UUID(s):\n"
										+ detailedResponse);
					}
					uuid = nodeList.item(0).getTextContent();

				} catch (ParserConfigurationException | SAXException e) {
					throw new IOException("XML Parser-Fehler", e);
				}
				
				LOG.debug("URL: " + url);
				LOG.debug("UUID: " + uuid);

				// Und jetzt die erhaltene URL im Web-Browser des lokalen Benutzers öffnen
				try {
					UIUtils.browse(url);
				} catch (IOException e) {
					LOG.warn("Bitte die Seite {} im Web-Browser aufrufen: {}", url, e.getLocalizedMessage());
				}

				// Ende der Verbindungsaufbau-Anzeige
				task.cancel();
				
				// Jetzt zählt die Notification 60 Sekunden herunter. Der Benutzer muss sich
				// in diesen 60 Sekunden beim FHD Sales authentifiziert haben.
				// Falls nicht => keine FHD Verbindung
				notification.setMessage("Warte 60 Sekunden auf erfolgreiche Authentifikation...");

				Notification localNotification1 = notification; // Für inner class dieselben
				task = new TimerTask() {
					// The first run at 1 s shows 59. At the 60th run the countdown reaches 0 and
					// stops, so "1 Sekunde" stays as the last text.
					int seconds = 60;

					@Override
					public void run() {
						seconds--;
						if (seconds == 0) {
							cancel();
							return;
						}
						localNotification1.setMessage(String.format(
								"Warte %d %s auf erfolgreiche Authentifikation...", seconds,
								seconds > 1 ? "Sekunden" : "Sekunde"));
					}
				};
				this.timer.scheduleAtFixedRate(task, 1000, 1000);

				// Jetzt warten, dass es der Enduser richtig hinkriegt
				long start = System.currentTimeMillis();
				// Each round sleeps 2.5 s before it asks, so there are at most about 24 polls in
				// the 60-second window, and fewer when requests are slow. A failed poll throws and
				// ends the loop at once.
				do {
					// Wartezeit und dabei beim Server nachfragen, ob sich der
					// Benutzer erfolgreich authentifiziert hat
					Thread.sleep(2500);

					// Root URL + WebMethod
					String uri = String.format(fhdSalesUrl + "/GetToken?uuid=%s", uuid);

					httpRequest = RequestWithTimeouts
							.get(uri)
							.addHeader("Authorization", "Bearer " + fordBearerToken.getToken());

					try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
						int statusCode = response.getCode();

						// Noch keine Freigabe
						if (statusCode == HttpStatus.SC_ACCEPTED) {
							LOG.debug("Noch keine erfolgreiche Authentifikation. Warte weiter...");
							continue;
						}
						HttpEntity entity = response.getEntity();
						Content content = new Content(EntityUtils.toByteArray(entity),
								ContentType.parse(entity.getContentType()));

						// Fehler?
						if (statusCode != HttpStatus.SC_OK) {
							LOG.error("HTTP-Fehler {} beim Warten auf User-Authentifikation. Reason-Phrase: {}",
									statusCode, response.getReasonPhrase());

							throw new BearerTokenException(String
									.format("HTTP-Fehler %d beim Warten auf User-Authentifikation: %s", statusCode,
											response.getReasonPhrase()));
						}
						// OK, Token auslesen
						String detailedResponse = content.asString();
						LOG.debug("FHD Bearer Token erhalten");

						// Gültigkeitszeitraum rausfinden, um später erneuern zu können
						DecodedJWT jwt = JWT.decode(detailedResponse);
						LocalDateTime expiresAt = DateUtils.asLocalDateTime(jwt.getExpiresAt());
						LOG.trace("FHD Bearer Token (expires at): " + expiresAt);

						// Renewal is due one hour before the JWT's exp claim. For example, an
						// expiry of 14:00 makes the token due for renewal from 13:00.
						fhdBearerToken = new BearerToken(detailedResponse, LocalDateTime.now(), expiresAt,
								expiresAt.minusHours(1));
						fireNewToken(fhdBearerToken);
						break;
					}
				} while (fhdBearerToken == null && System.currentTimeMillis() - start < 60 * 1000);

				if (fhdBearerToken == null) { // Zeitlimit überschritten
					throw new BearerTokenException("Die Authentifikation konnte innerhalb des Zeitlimits nicht erfolgreich durchgeführt werden");
				}
			} catch (BearerTokenException e) {
				throw new BearerTokenException("Authentifizierungsfehler bei Ford", e);
			} catch (IOException e) {
				throw new BearerTokenException("Kommunikationsfehler während der Authentifikation", e);
			} catch (URISyntaxException e) {
				throw new BearerTokenException(e);
			} catch (InterruptedException e) {
				throw new BearerTokenException(e);
			} finally {
				// Cancels whichever progress task is still running, whether the connecting dots or
				// the 60-second countdown, on every exit path.
				if (task != null) {
					task.cancel();
					task = null;
				}

				if (notification != null) {
					notification.setCloseable(true);
					if (fhdBearerToken != null) {
						notification.setIcon(IconUtils.loadIcon("/icons/Basic/48x48/ok.png"));
						notification.setMessage("Vorgang erfolgreich (3)");
					} else {
						notification.setIcon(IconUtils.loadIcon("/icons/Basic/48x48/user-error.png"));
						notification.setMessage("Vorgang fehlgeschlagen (3)");
					}
					// The field is cleared so that a later call starts with a fresh notification.
					// The task keeps its own reference.
					Notification localNotification = notification; // Für inner class dieselben
					notification = null;
					task = new TimerTask() {
						// Shows "(2)" and then "(1)", and closes the notification on the third
						// tick, about 3 s after this block runs.
						int seconds = 3;

						@Override
						public void run() {
							seconds--;
							if (seconds == 0) {
								cancel();
								localNotification.close(); // Notification schließen
								return;
							}
							// Reads the field when the task runs. It still holds the value set by
							// the finished attempt unless another call has cleared it in the
							// meantime.
							if (fhdBearerToken != null) {
								localNotification.setMessage(String.format("Vorgang erfolgreich (%d)", seconds));
							} else {
								localNotification.setMessage(String.format("Vorgang fehlgeschlagen (%d)", seconds));
							}
						}
					};
					this.timer.scheduleAtFixedRate(task, 1000, 1000);
				}


			}
		}
		return fhdBearerToken;
	}

	private BearerToken requestFordBearerToken() throws BearerTokenException {
		// The cached Ford token is reused until it must be renewed. Only then does a new
		// client-credentials request go out.
		if (fordBearerToken == null || fordBearerToken.mustBeRenewed()) {

			if (fordBearerToken == null) {
				LOG.debug("Anfragen eines Tokens");
			} else {
				LOG.debug("Token abgelaufen. Anfragen eines neuen Tokens");
			}

			// Client-Credentials-Request an den OAuth-Server
			Request httpRequest = RequestWithTimeouts
					.post(fordAuthUrl)
					.bodyForm(Form.form()
							.add("client_id", fordAuthClientID)
							.add("client_secret", fordAuthClientSecret)
							.add("grant_type", "client_credentials")
							.add("resource", fordAuthResource).build())
					.addHeader("Content-Type", "application/x-www-form-urlencoded");

			try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {

				int statusCode = response.getCode();
				String detailedResponse = null;
				String token = null;
				int expiresIn = 0;

				// Detaillierte Fehlermeldung auswerten
				HttpEntity entity = response.getEntity();
				Content content = new Content(EntityUtils.toByteArray(entity),
						ContentType.parse(entity.getContentType()));
				detailedResponse = content.asString();

				// The body is read before the status check, so an error message always carries the
				// server's response text.
				if (statusCode != HttpStatus.SC_OK) {
					throw new IOException("Der Server meldete einen Fehler mit folgendem Inhalt:\n" + detailedResponse);
				}

				// Es gelang einen Token zu erhalten
				JSONObject result = new JSONObject(detailedResponse);
				token = result.getString("access_token"); // Dort ist der eigentliche Token
				// getString and getInt throw JSONException when a field is missing or has the
				// wrong type. That exception is reported as a syntax error below.
				expiresIn = result.getInt("expires_in"); // Alle Zeiten in Sekunden angegeben
				fordBearerToken = new BearerToken(
						token,
						LocalDateTime.now(),
						LocalDateTime.now().plusSeconds(expiresIn), 
						LocalDateTime.now().plusSeconds((int)(expiresIn * 0.9)) // 90%
						);

				LOG.debug(String.format("Neuen Token erhalten. Ablaufzeitpunkt: \"%s\"",
						fordBearerToken.getExpiresAt()));

			} catch (JSONException e) {
				throw new BearerTokenException("Syntaxfehler bei der Serverantwort des oAuth-Servers", e);
			} catch (IOException e) {
				throw new BearerTokenException("Kommunikationsfehler mit dem Authorization-Server", e);
			}
		}
		return fordBearerToken;
	}
}
