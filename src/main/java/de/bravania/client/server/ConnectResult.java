package de.bravania.client.server;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Ergebnis der logischen Verbindung (connect) mit dem Server.
 */
public record ConnectResult(Properties serverProperties, JSONObject serviceConditions)
{
}
