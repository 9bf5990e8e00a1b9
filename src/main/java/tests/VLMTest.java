/*
 * Queries a remote menu hierarchy service by posting a JSON request and prints the returned JSON
 * array to standard output. main first exchanges an access token for a bearer token through
 * requestBearerToken, which form-posts it to a login endpoint and wraps the returned token with
 * its expiry and renewal times. The token goes into the Authorization header of the hierarchy
 * request, and getServerResponse checks the response and extracts its body. The exceptions listed
 * in main are caught there, and main only prints their stack traces.
 */
package tests;

import de.renvofen.commons.DateUtils;
import de.bravania.client.dms.tools.ford.vlm.VLMException;
import de.bravania.client.tools.BearerToken;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.share.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eine erste Idee, wie man VLM anfasst... 
 *
 */
public class VLMTest extends AbstractTestClass {

	public static void main ( String[] args ) {
		try {
			String accessToken = 
		"";
			String hierarchyCode = null; 
			String vin =
		"";

			LOG.debug( String.format( "Abfrage von VIN '%s'", vin ));
			
			CloseableHttpClient httpClient = HttpClients.createDefault();
			// The bearer token is fetched before the request is built because its value goes into
			// the Authorization header; a failed login throws BearerTokenException and no
			// hierarchy request is sent.
			BearerToken token = requestBearerToken( accessToken );
			
			// Post Request
			HttpPost post = new HttpPost( "https://menus-api-europe.superservice.com/ford-vlm/v1/vinLevelMenu/hierarchy" );
			
			post.addHeader( "Accept", "application/json" );
			// Only the bare token string follows the "Bearer " prefix here, since
			// requestBearerToken strips that prefix from the server's value.
			post.addHeader( "Authorization", "Bearer " + token.getToken()  );
	        JSONObject request = new JSONObject();
	        request.put( "marketCode", "" );
	        request.put( "language", "" );
	        // hierarchyCode is optional: when null the key is left out of the JSON body entirely
	        // rather than sent as null.
	        if ( hierarchyCode != null ) { 
	        	request.put( "hierarchyCode", hierarchyCode );
	        }
	        request.put( "", vin  );
	        System.out.println( "Request: " + request.toString( 2 ));
	        // The body is the compact JSON text; the Content-type header set next marks it as JSON
	        // for the server.
	        post.setEntity( new StringEntity( request.toString() ));
	        post.setHeader( "Content-type", "application/json" );

	        CloseableHttpResponse response = httpClient.execute( post );
	       
	        String resultString = getServerResponse( response );

	        // The success body must be a JSON array; a JSON object or other text makes the
	        // constructor throw JSONException, which lands in the catch below.
	        JSONArray jsonArray = new JSONArray(resultString);
	        System.out.println( jsonArray.toString( 2 ));
		} catch ( BearerTokenException e ) {
			e.printStackTrace();
		} catch ( JSONException e ) {
			e.printStackTrace();
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		} catch ( ClientProtocolException e ) {
			e.printStackTrace();
		} catch ( IOException e ) {
			e.printStackTrace();
		} catch ( VLMException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the response body only for status 200; for every other status it throws VLMException
	 * with the most specific message it can build. The body is read before the status check so
	 * that it is also available for the error message, and a read failure is reported whatever the
	 * status.
	 */
	private static  String getServerResponse( CloseableHttpResponse response ) throws VLMException {
		StatusLine statusLine = response.getStatusLine();
		String resultString = null; 
		try { 
			resultString = EntityUtils.toString( response.getEntity(), "UTF-8" );
		} catch ( ParseException | IOException e ) {
			throw new VLMException( "Unbekannter Fehler bei der Auswertung der Serverantwort", e );
		} 
		// Only exactly 200 counts as success; a 201 or 204, for example, falls through to the
		// error handling below.
		if ( statusLine.getStatusCode() == 200 ) {
			return resultString;
		}
		if ( resultString != null && !"".equals( resultString )) {
			// A body containing the quoted key error is treated as a JSON error object with an
			// integer status and a string message, so status 401 yields a message starting "Fehler
			// 401 / ".
			if ( resultString.contains( "\"error\"" )) {
				try {
					JSONObject serverError = new JSONObject( resultString );
					System.err.println( serverError.toString( 2 ));
					throw new VLMException( "Fehler " + serverError.getInt( "status" ) + " / " + serverError.getString( "message" ));
				} catch ( JSONException e ) {
					// Reached when the body is not valid JSON or lacks status or message, since
					// getInt and getString throw JSONException for missing keys.
					throw new VLMException( "Falsch kodierte Fehlernachricht vom Server", e );
				}
			} else {
				// Non-empty bodies without an error key, and empty or null bodies below, both fall
				// back to the HTTP status code and reason phrase.
				throw new VLMException( "Unbekannte Fehlernachricht vom Server. Fehler " + statusLine.getStatusCode() + " / " + statusLine.getReasonPhrase());
			}
		} else {
			throw new VLMException( "Unbekannte Fehlernachricht vom Server. Fehler " + statusLine.getStatusCode() + " / " + statusLine.getReasonPhrase());
		}
	}


	/**
	 * Exchanges ifmAccessToken for a bearer token by a form-encoded POST to the login endpoint and
	 * returns it with its issue, expiry and renewal times. A non-200 status, an empty body,
	 * missing fields, a wrong token prefix or a transport error each become a
	 * BearerTokenException.
	 */
	private static BearerToken requestBearerToken( String ifmAccessToken ) throws BearerTokenException {
		BearerToken bearerToken = null;
		// Den BearerTocken erst holen bzw. erneuern, wenn man welchen braucht.
		if ( bearerToken == null || bearerToken.mustBeRenewed() ) {
			CloseableHttpClient httpClient = null;
		    CloseableHttpResponse response = null;
		    try {
				URI uri = new URI( "https://login.superservice.com/api/v1/auth/login" );
				System.out.println("Frage neuen BearerToken \u00fcber die URL '" + uri + "" );
			    HttpPost request = new HttpPost( uri );
				
				List< NameValuePair > urlParameters = new ArrayList<>();
				
				urlParameters.add( new BasicNameValuePair( "ifmAccessToken", ifmAccessToken ));
				request.setEntity( new UrlEncodedFormEntity( urlParameters ));
				httpClient = HttpClients.createDefault();
				response = httpClient.execute( request );
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200 is rejected before the body is read; the reason phrase
				// is appended only when Utils.ensureNotEmpty accepts it.
				if ( statusLine.getStatusCode() != 200 ) {
					String msg = "Die Gegenstelle meldete den Status " + statusLine.getStatusCode();
					if ( Utils.ensureNotEmpty( statusLine.getReasonPhrase() )) {
						msg += ". Meldung: " + statusLine.getReasonPhrase();
					}
					throw new BearerTokenException( msg );
				}
				String result = EntityUtils.toString( response.getEntity());
				if ( !Utils.ensureNotEmpty( result )) { 
					throw new BearerTokenException( "Die Gegenstelle lieferte keinen Token. Bitte Key \u00fcberpr\u00fcfen" );
				}
				
				JSONObject oAuthResponse = new JSONObject( result );
				// The JSON must hold accessToken as a string and expiresInSeconds as an integer; a
				// missing or mistyped field throws JSONException, reported below as a syntax
				// error.
				String token = oAuthResponse.getString( "accessToken" );
				int expiresIn = oAuthResponse.getInt( "expiresInSeconds" );
				if ( !token.startsWith( "Bearer " )) {
					System.err.println("Der Token startete nicht mit 'Bearer'" );
					throw new BearerTokenException( "Unbekannter Token-Typ" );
				}
				// Removes the seven characters of "Bearer " so that only the raw token is stored.
				token = token.substring( 7 );
				LocalDateTime now = LocalDateTime.now();
				LocalDateTime expiresAt = now.plusSeconds( expiresIn );
				// Renewal is due after three quarters of the lifetime, truncated to whole seconds:
				// with expiresInSeconds 3600 the token expires at now plus 3600 s and is due for
				// renewal at now plus 2700 s; 3601 gives 2700.75, cut to 2700.
				LocalDateTime renewTime = now.plusSeconds( (int) (expiresIn * .75 ));
				bearerToken = new BearerToken( token, now, expiresAt, renewTime );
				System.out.println("BearerToken erhalten. Ablauf um: " + 
						expiresAt.format( DateUtils.dateTimeFormatter_HH_mm_ss ) + " Uhr, Erneuerung ab: " + 
						renewTime.format( DateUtils.dateTimeFormatter_HH_mm_ss ) + "");
			} catch ( ParseException e ) {
				throw new BearerTokenException( "Fehler bei der Auswertung der Serverantwort", e );
			} catch ( JSONException e ) {
				throw new BearerTokenException( "Syntaxfehler bei der Serverantwort des oAuth-Servers", e );
			} catch ( URISyntaxException e ) {
				throw new BearerTokenException( "Fehler der URL-Syntax des Authorisation-Servers", e );
			} catch ( IOException e ) {
				throw new BearerTokenException( "Kommunikationsfehler mit dem Authorisation-Server", e );
			} finally {
				// Closing here releases the response and client both on success and after any
				// thrown exception; close failures are ignored so they cannot replace the original
				// exception.
				if ( response != null ) {
					try {
						response.close();
					} catch ( IOException e ) {
						// ignore
					}
				}
				if ( httpClient != null ) {
					try {
						httpClient.close();
					} catch ( IOException e ) {
						// ignore
					}
				}
			}
		}
		return bearerToken;
	}
}
