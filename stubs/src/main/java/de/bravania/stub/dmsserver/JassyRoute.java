// Stands in for the maker's DMS server: the generic target "Jassy" (getFahrzeuge), answered from the vehicle table jassy_vehicles instead of the Jassy vehicle feed.
package de.bravania.stub.dmsserver;

import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Methoden des generischen Ziels "Jassy": getFahrzeuge liefert die Fahrzeuge, die der Jassy-Bestand für die Firma der
 * LoginSession hält.
 */
public class JassyRoute
{
	private final DMSServer	server;

	public JassyRoute(DMSServer server)
	{
		this.server = server;
	}

	/**
	 * @param loginSessionId	Die angegebene und geprüfte LoginSession oder null
	 * @return	Die Fahrzeuge als "fahrzeuge" (fahrgestellnummer, hersteller, modell, erstzulassung als yyyyMMdd, kilometerstand)
	 */
	public GenericResponse process(Integer loginSessionId, GenericRequest request) throws GenericException
	{
		if (!"getFahrzeuge".equals(request.getMethod()))
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: Jassy/" + request.getMethod());
		if (loginSessionId == null)
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "Der Jassy-Fahrzeugimport braucht eine angemeldete LoginSession");
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT v.fahrgestellnummer, v.hersteller, v.modell, to_char(v.erstzulassung, 'YYYYMMDD'), "
						+ "v.kilometerstand FROM jassy_vehicles v JOIN login_sessions l ON l.company_code = v.company_code WHERE l.id = ? ORDER BY v.fahrgestellnummer"))
		{
			statement.setInt(1, loginSessionId);
			JSONArray fahrzeuge = new JSONArray();
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
				{
					fahrzeuge.put(new JSONObject().put("fahrgestellnummer", rs.getString(1)).put("hersteller", rs.getString(2)).put("modell", rs.getString(3))
							.put("erstzulassung", rs.getString(4)).put("kilometerstand", rs.getInt(5)));
				}
			}
			return new GenericResponse(new JSONObject().put("fahrzeuge", fahrzeuge));
		}
		catch (SQLException e)
		{
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
	}
}
