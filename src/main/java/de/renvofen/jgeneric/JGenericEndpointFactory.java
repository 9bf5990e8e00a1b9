package de.renvofen.jgeneric;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Erzeugt JGeneric-Endpunkte.
 */
public final class JGenericEndpointFactory
{

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JGenericEndpointFactory()
	{
	}

	public static JGenericServer createServer()
	{
		return new JGenericServer();
	}

	/**
	 * @return	Der ObjectMapper, mit dem alle Endpunkte Parameter und Ergebnisse umwandeln
	 */
	public static ObjectMapper getObjectMapper()
	{
		return OBJECT_MAPPER;
	}

}
