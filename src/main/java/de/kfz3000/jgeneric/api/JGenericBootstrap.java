package de.kfz3000.jgeneric.api;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.renvofen.jgeneric.JGenericEndpointFactory;

/**
 * Bereitet JGeneric für die Typen dieser API vor. Mehrfacher Aufruf ist erlaubt.
 */
public final class JGenericBootstrap
{

	private static boolean initialized;

	private JGenericBootstrap()
	{
	}

	/**
	 * Meldet beim gemeinsamen ObjectMapper die Java-Zeit-Typen an (z.B. LocalDate in DIHProperties), als ISO-Text.
	 */
	public static synchronized void initialize()
	{
		if (initialized)
			return;
		JGenericEndpointFactory.getObjectMapper()
				.registerModule(new JavaTimeModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		initialized = true;
	}

}
