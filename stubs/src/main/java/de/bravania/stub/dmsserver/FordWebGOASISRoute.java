// Stands in for the maker's DMS server: the generic target "Ford::WebGOASIS" (open Ford field service actions of a VIN), answered from its data instead of Ford's GOASIS.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "checkClaimsForVin" {vin, orderNr, sendDMS} liefert {"campaigns":[{campaignNumber, campaignDescription}]} aus ford_fsa_campaigns;
 * mit sendDMS werden die Serviceaktionen dem Auftrag orderNr in ford_fsa_order_campaigns zugeordnet.
 */
public class FordWebGOASISRoute
{
	private final DMSServer	server;

	public FordWebGOASISRoute(DMSServer server)
	{
		this.server = server;
	}

	public GenericResponse process(GenericRequest request) throws GenericException
	{
		if (!"checkClaimsForVin".equals(request.getMethod()))
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: Ford::WebGOASIS/" + request.getMethod());
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement select = connection.prepareStatement(
						"SELECT campaign_number, campaign_description FROM ford_fsa_campaigns WHERE vin = ? ORDER BY campaign_number");
				PreparedStatement insert = connection.prepareStatement(
						"INSERT INTO ford_fsa_order_campaigns (order_nr, vin, campaign_number) VALUES (?, ?, ?) ON CONFLICT DO NOTHING"))
		{
			JSONObject params = request.getParams();
			String vin = params.getString("vin");
			JSONArray campaigns = new JSONArray();
			select.setString(1, vin);
			try (ResultSet rs = select.executeQuery())
			{
				while (rs.next())
				{
					campaigns.put(new JSONObject().put("campaignNumber", rs.getString(1)).put("campaignDescription", rs.getString(2)));
					if (params.getBoolean("sendDMS"))
					{
						insert.setInt(1, params.getInt("orderNr"));
						insert.setString(2, vin);
						insert.setString(3, rs.getString(1));
						insert.executeUpdate();
					}
				}
			}
			return new GenericResponse(new JSONObject().put("campaigns", campaigns));
		}
		catch (JSONException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
		catch (SQLException e)
		{
			throw new GenericException("Datenbankfehler: " + e.getLocalizedMessage(), e);
		}
	}
}
