/*
 * Each public method packs its arguments into a JSON object and passes it to transfer, together
 * with a method name and a market name for messages. transfer sends one "boerse" request through
 * the injected generic service, logs the job id from the reply, and turns service or generic
 * failures into a TransferException that names the market.
 */
package de.bravania.client.tools.boerse;

import de.dmsserver.api.comm.endpoint.ServiceException;
import de.kfz3000.generic.GenericException;
import de.kfz3000.generic.GenericRequest;
import de.kfz3000.generic.GenericResponse;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.GenericServiceProxy;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Führt die Börsenübertragungen über den DMSServer aus: jede Übertragung ist eine GenericRequest an das Ziel "boerse".
 */
public class TransferServiceImpl implements TransferService
{
	private static final Logger			LOG	= LoggerFactory.getLogger(TransferServiceImpl.class);

	private final Client				client;
	private final GenericServiceProxy	genericService;

	public TransferServiceImpl(Client client, GenericServiceProxy genericService)
	{
		this.client = client;
		this.genericService = genericService;
	}

	@Override
	public void mobileTransfer(LoginSession loginSession, String username, String password, boolean withPictures, boolean keepFiles) throws TransferException
	{
		// Only mobile.de is sent a withPictures flag; the MODIX call takes no such flag.
		JSONObject params = new JSONObject().put("username", username).put("password", password).put("withPictures", withPictures).put("keepFiles", keepFiles);
		transfer(loginSession, "mobileTransfer", "mobile.de", params);
	}

	@Override
	public void modixTransfer(LoginSession loginSession, String username, String password, boolean keepFiles) throws TransferException
	{
		JSONObject params = new JSONObject().put("username", username).put("password", password).put("keepFiles", keepFiles);
		transfer(loginSession, "modixTransfer", "MODIX", params);
	}

	private void transfer(LoginSession loginSession, String method, String boerse, JSONObject params) throws TransferException
	{
		try
		{
			GenericResponse response = genericService.sendMessageWithReturn(loginSession, GenericRequest.build("boerse", method, params));
			// opt returns null when the reply has no jobId, so the log then shows "null" instead
			// of failing.
			LOG.info("Übertragung an " + boerse + " als Auftrag " + response.getResponse().opt("jobId") + " angelegt");
		}
		catch (GenericException | ServiceException e)
		{
			// The message carries the market name and the cause's text, and the cause itself is
			// kept for the stack trace.
			throw new TransferException("Übertragung an " + boerse + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
		}
	}
}
