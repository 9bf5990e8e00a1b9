package de.bravania.client.dms.session.module.dialogs;

import de.bravania.client.GenericMessageReceiver;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.dms.session.module.dialogs.PrintFormRequest.FormEntry;
import de.kfz3000.ErrorCode;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Route "Core::PrintForm": "showDialog" lässt den Benutzer aus den Formularen der Anfrage
 * (PrintFormRequest) wählen und antwortet mit "approved" und den IDs der angekreuzten Formulare
 * ("forms", leer ohne Bestätigung).
 */
public class PrintFormReceiver implements GenericMessageReceiver
{
	@Override
	public GenericResponse genericMessageReceived(DMSSession dmsSession, GenericRequest request) throws GenericException
	{
		if (!"showDialog".equals(request.getMethod()))
		{
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
		}
		PrintFormRequest printFormRequest = PrintFormRequest.parse(request);
		PrintFormResponse response = new PrintFormResponse();
		// A single form with singleformAutoApprove is taken without asking.
		if (printFormRequest.isSingleformAutoApprove() && printFormRequest.getForms().size() == 1)
		{
			printFormRequest.getForms().get(0).setSelected(true);
			response.setApproved(true);
		}
		else
		{
			response = new PrintFormPane(dmsSession, printFormRequest).showDialog();
		}
		JSONArray forms = new JSONArray();
		for (FormEntry form : printFormRequest.getForms())
		{
			if (response.isApproved() && form.isSelected())
			{
				forms.put(form.getId());
			}
		}
		return new GenericResponse(new JSONObject().put("approved", response.isApproved()).put("forms", forms));
	}
}
