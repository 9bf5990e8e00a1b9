package de.bravania.client.tools.boerse;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.GenericServiceProxy;

/**
 * Führt die Börsenübertragungen über den DMSServer aus.
 */
public class TransferServiceImpl implements TransferService
{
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
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}

	@Override
	public void modixTransfer(LoginSession loginSession, String username, String password, boolean keepFiles) throws TransferException
	{
		throw new UnsupportedOperationException("Noch nicht umgesetzt");
	}
}
