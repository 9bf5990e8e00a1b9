package de.bravania.client.dms.tools.ford.webgoasis;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.kfz3000.globals.utils.Utils;
import de.kfz3000.jgeneric.api.service.manufacturer.hyundai.RecallCampaign;
import de.renvofen.jgeneric.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.tools.hyundai.claim.ClaimPane;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abfrage offener Ford-Serviceaktionen (FSA) zu einer VIN, Empfaenger der Route "Ford::WebGOASIS"
 */
public class WebGOASIS implements GenericMessageReceiver
{
	private Client client;

	public WebGOASIS(Client client)
	{
		this.client = client;
	}

	/**
	 * Methode "checkClaimsForVin" mit vin, orderNr, displayControl und sendDMS; antwortet, sobald die Abfrage beendet ist.
	 */
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		if (!"checkClaimsForVin".equals(request.getMethod()))
		{
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
		JSONObject params = request.getParams();
		for (String name : new String[] { "vin", "orderNr", "displayControl", "sendDMS" })
		{
			GenericRequest.requireParameter(params, name);
		}
		try
		{
			checkClaimsForVin(client.getServerEngine(), dmsSession != null ? dmsSession.getLoginSession() : null, params.getString("vin"),
					params.getInt("orderNr"), params.getInt("displayControl"), params.getBoolean("sendDMS"));
		}
		catch (JSONException e)
		{
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, e.getMessage());
		}
		return null;
	}

	/**
	 * Fragt die offenen Serviceaktionen zur VIN beim DMS-Server ab und zeigt das Ergebnis je nach displayControl im
	 * Serviceaktionen-Fenster an. Auf dem Event-Thread gerufen, laeuft die Abfrage auf einem eigenen Thread.
	 * 
	 * @param displayControl Bit-Flags: 4 Treffer, 2 keine Treffer, 1 Fehler anzeigen
	 * @param sendDMS        true, wenn der Server das Ergebnis in den Auftrag orderNr des DMS uebernimmt
	 */
	public static void checkClaimsForVin(ServerEngine serverEngine, LoginSession loginSession, String vin, int orderNr, int displayControl, boolean sendDMS)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			Utils.execute(() -> checkClaimsForVin(serverEngine, loginSession, vin, orderNr, displayControl, sendDMS));
			return;
		}
		ClaimPane.checkClaimsForVinPane(null, "Ford", checkedVin -> queryCampaigns(serverEngine, loginSession, checkedVin, orderNr, sendDMS))
				.checkClaimsForVin(vin, orderNr, displayControl, sendDMS);
	}

	private static List<RecallCampaign> queryCampaigns(ServerEngine serverEngine, LoginSession loginSession, String vin, int orderNr, boolean sendDMS)
			throws RemoteException
	{
		JSONObject params = new JSONObject().put("vin", vin).put("orderNr", orderNr).put("sendDMS", sendDMS);
		try
		{
			GenericResponse response = serverEngine.getGenericService().sendMessageWithReturn(loginSession,
					GenericRequest.build("Ford::WebGOASIS", "checkClaimsForVin", params));
			JSONArray array = response.getResponse().getJSONArray("campaigns");
			List<RecallCampaign> campaigns = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject campaign = array.getJSONObject(i);
				campaigns.add(new RecallCampaign(campaign.getString("campaignNumber"), campaign.getString("campaignDescription")));
			}
			return campaigns;
		}
		catch (GenericException | ServiceException | JSONException e)
		{
			throw new RemoteException("Die Serviceaktionen konnten nicht abgefragt werden: " + e.getLocalizedMessage(), e);
		}
	}
}
