package de.bravania.client.server;

import de.bravania.shared.dto.LoginInfosDto;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Ergebnis eines Logins.
 *
 * @param dmsSessionId	Die DMSSession des Hauptmenüs, sonst null
 * @param loginInfos	Die Login-Informationen des Hauptmenüs, sonst null
 */
public record LoginResult(LoginSession loginSession, UUID dmsSessionId, LoginInfosDto loginInfos, JSONObject serviceConditions)
{
}
