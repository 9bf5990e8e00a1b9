package de.bravania.client.server;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Ergebnis der erneuten logischen Verbindung (reconnect) mit dem Server.
 *
 * @param loginSessionIds	Die LoginSessions, die der Server für diesen Client noch kennt
 */
public record ReconnectResult(Properties serverProperties, int[] loginSessionIds, JSONObject serviceConditions)
{
}
