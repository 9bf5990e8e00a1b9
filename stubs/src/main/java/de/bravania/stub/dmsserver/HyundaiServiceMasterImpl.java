// Stands in for the maker's DMS server: its JSON-RPC provider of the Hyundai DIH ServiceMaster (recall campaigns).
package de.bravania.stub.dmsserver;

import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.RecallCampaign;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.dih.ServiceMaster;
import de.renvofen.jgeneric.RemoteException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Liefert die offenen Serviceaktionen einer VIN aus der Tabelle hyundai_recall_campaigns.
 */
public class HyundaiServiceMasterImpl implements ServiceMaster
{
	private final DMSServer	server;

	public HyundaiServiceMasterImpl(DMSServer server)
	{
		this.server = server;
	}

	@Override
	public QueryRecallCampaignResponse queryRecallCampaign(QueryRecallCampaignRequest request) throws RemoteException
	{
		if (request == null || request.vin() == null || request.vin().isBlank())
			throw new RemoteException(-32602, "Keine VIN angegeben");
		List<RecallCampaign> campaigns = new ArrayList<>();
		try (Connection connection = server.getDatabase().getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT campaign_number, campaign_description FROM hyundai_recall_campaigns WHERE vin = ? ORDER BY campaign_number"))
		{
			statement.setString(1, request.vin());
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					campaigns.add(new RecallCampaign(rs.getString(1), rs.getString(2)));
			}
		}
		catch (SQLException e)
		{
			throw new RemoteException("Serviceaktionen konnten nicht gelesen werden: " + e.getMessage(), e);
		}
		return new QueryRecallCampaignResponse(campaigns);
	}
}
