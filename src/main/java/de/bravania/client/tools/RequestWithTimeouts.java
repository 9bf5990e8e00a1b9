/*
 * Builds Apache fluent GET and POST requests with a 30-second connect timeout and a 30-second
 * response timeout; the caller still has to execute them.
 */
package de.bravania.client.tools;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.util.Timeout;

/**
 * Erzeugt HTTP-Requests, die nicht unbegrenzt auf Verbindung oder Antwort warten.
 */
public class RequestWithTimeouts
{
	private static final Timeout	CONNECT_TIMEOUT		= Timeout.of(30, TimeUnit.SECONDS);
	/**
	 * Limits the wait for response data, separately from the 30 seconds allowed for connecting.
	 */
	private static final Timeout	RESPONSE_TIMEOUT	= Timeout.of(30, TimeUnit.SECONDS);

	public static Request get(String uri)
	{
		return Request.get(uri).connectTimeout(CONNECT_TIMEOUT).responseTimeout(RESPONSE_TIMEOUT);
	}

	public static Request post(String uri)
	{
		return Request.post(uri).connectTimeout(CONNECT_TIMEOUT).responseTimeout(RESPONSE_TIMEOUT);
	}
}
