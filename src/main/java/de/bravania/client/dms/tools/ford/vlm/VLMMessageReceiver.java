/*
 * Handles generic requests routed to the service-package selection dialog. Only the method
 * showSelectionDialog is accepted, and its three parameters must be present. The user's choice
 * goes back as a JSON object. A new VLMPane is built for each request, so no selection state
 * carries over between calls.
 */
package de.bravania.client.dms.tools.ford.vlm;

import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;

import org.json.JSONObject;

/**
 * Empfaenger der Route "Ford::VLM": die Methode "showSelectionDialog" mit vin, marketCode und language zeigt das VIN Level
 * Menu und antwortet mit {"result":"approved","package":{…}} oder {"result":"cancelled"}.
 */
public class VLMMessageReceiver implements GenericMessageReceiver
{
	private Client client;

	public VLMMessageReceiver(Client client)
	{
		this.client = client;
	}

	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		if (!"showSelectionDialog".equals(request.getMethod()))
		{
			// Any other method name is rejected with NO_SUCH_METHOD, carrying the requested name.
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
		JSONObject params = request.getParams();
		for (String name : new String[] { "vin", "marketCode", "language" })
		{
			GenericRequest.requireParameter(params, name);
		}
		try
		{
			// A request without a DMS session still works, and the pane then gets no login
			// session. The call blocks until the modal dialog closes.
			VLMReturn result = new VLMPane(client, dmsSession != null ? dmsSession.getLoginSession() : null)
					.showSelectionDialog(params.getString("vin"), params.getString("marketCode"), params.getString("language"));
			JSONObject response = new JSONObject();
			if (result.getReturnType() == VLMReturn.ReturnType.APPROVED_PACKAGE)
			{
				response.put("result", "approved");
				response.put("package", result.getResult());
			}
			else
			{
				response.put("result", "cancelled");
			}
			return new GenericResponse(response);
		}
		catch (VLMException e)
		{
			// Service and token errors reach the caller as a GenericException with the same
			// message.
			throw new GenericException(e.getMessage(), e);
		}
	}
}
